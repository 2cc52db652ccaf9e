// Stand-in for the AI gateway of ai.url (ai.talnonex.test), with the providers behind it:
// - POST /anthropic/v1/messages (Messages API: x-api-key) and POST /openai/v1/responses
//   (Responses API: Authorization: Bearer key), both behind the gateway token of
//   cf-aig-authorization: Bearer token.
// The gateway token and the keys each provider accepts are those of stubs/data/ai.json; any other
// gets 401 with the provider's error body. No model is run. A request without "stream" is answered
// whole with the user's own words, one token a word, cut at the request's output limit
// (max_tokens, max_output_tokens). A streamed request (Messages or Responses SSE events) gets the
// JSON its schema asks for, computed from its input, one token each 4 characters, cut at that limit:
// - {"groups"} (duplicates): the rows (index, [source,] title, artist, duration) grouped by their
//   normalized title and artist; with a source column, only groups holding both sources;
// - {"songs"} (labels): for each song to label, the labels in use whose words its title or artist holds;
// - {"sort", ...} (smart list): a condition for each field of the schema named in the request, with
//   the word after it as value (a duration's min, or min-max), and for each label or folder in use
//   the request names; "or" before one joins it to the group before, "not", "no", "sin", "without"
//   make it an exclude group.
// Controls for tests: POST /stub/hold makes streamed answers wait (up to a minute) until POST /stub/release.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class AiGateway implements HttpHandler {

	private static final Set<String> NEGATIONS = Set.of("not", "no", "sin", "without");
	private static final Set<String> OR = Set.of("or", "o", "u");

	private final String token;
	private final Map<String, List<String>> keys;
	/** Done unless a test holds the streamed answers. */
	private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);

	AiGateway(Path stubs) throws IOException {
		Map<String, Object> data = StubServer.JSON.readValue(stubs.resolve("data/ai.json").toFile(), Map.class);
		this.token = (String) data.get("token");
		this.keys = (Map<String, List<String>>) data.get("keys");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var headers = exchange.getRequestHeaders();
		switch (exchange.getRequestMethod() + " " + path) {
			case "POST /stub/hold" -> {
				gate = new CompletableFuture<>();
				StubServer.json(exchange, 200, Map.of("held", true));
				return;
			}
			case "POST /stub/release" -> {
				gate.complete(null);
				StubServer.json(exchange, 200, Map.of("held", false));
				return;
			}
			default -> { }
		}
		var provider = switch (path) {
			case "/anthropic/v1/messages" -> "anthropic";
			case "/openai/v1/responses" -> "openai";
			default -> null;
		};
		if (provider == null || !exchange.getRequestMethod().equals("POST")) {
			StubServer.json(exchange, 404, error("not_found_error", "Not Found"));
			return;
		}
		if (!("Bearer " + token).equals(headers.getFirst("cf-aig-authorization"))) {
			StubServer.json(exchange, 401, error("authentication_error", "the AI gateway token is not valid"));
			return;
		}
		var key = provider.equals("anthropic") ? headers.getFirst("x-api-key")
				: String.valueOf(headers.getFirst("Authorization")).replaceFirst("^Bearer ", "");
		if (key == null || !keys.get(provider).contains(key)) {
			// Both providers get this same error body, with a top-level "type" of "error" as the
			// Messages API gives. The Responses API's own error body has no such top-level field
			// and carries message, type, param and code under "error".
			StubServer.json(exchange, 401, error("authentication_error", "invalid API key"));
			return;
		}
		Map<String, Object> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
		if (Boolean.TRUE.equals(body.get("stream"))) {
			stream(exchange, provider, body);
		} else if (provider.equals("anthropic")) {
			List<Map<String, Object>> messages = (List<Map<String, Object>>) body.get("messages");
			var words = words(messages.getLast().get("content"));
			var limit = ((Number) body.get("max_tokens")).intValue();
			var answer = words.subList(0, Math.min(limit, words.size()));
			// No model runs: the answer repeats the last message's words, and both usage counts
			// are word counts, not counts from the provider's tokenizer.
			StubServer.json(exchange, 200, Map.of("id", "msg_" + UUID.randomUUID(), "type", "message", "role", "assistant",
					"model", body.get("model"), "content", List.of(Map.of("type", "text", "text", String.join(" ", answer))),
					"stop_reason", answer.size() < words.size() ? "max_tokens" : "end_turn",
					"usage", Map.of("input_tokens", words.size(), "output_tokens", answer.size())));
		} else {
			var words = words(body.get("input"));
			// max_output_tokens is read without a default, so a request that leaves it out fails
			// here, while the Responses API accepts a request without it.
			var limit = ((Number) body.get("max_output_tokens")).intValue();
			var answer = words.subList(0, Math.min(limit, words.size()));
			var complete = answer.size() == words.size();
			// A non-streamed answer cut at the limit gets status "incomplete" but no
			// incomplete_details here, unlike the Responses API, which gives the reason. Only the
			// streamed path adds it.
			StubServer.json(exchange, 200, Map.of("id", "resp_" + UUID.randomUUID(), "object", "response",
					"status", complete ? "completed" : "incomplete", "model", body.get("model"),
					"output", List.of(Map.of("type", "message", "role", "assistant", "content",
							List.of(Map.of("type", "output_text", "text", String.join(" ", answer))))),
					"usage", Map.of("input_tokens", words.size(), "output_tokens", answer.size())));
		}
	}

	/** The answer the request's schema asks for, as Messages or Responses SSE events. */
	private void stream(HttpExchange exchange, String provider, Map<String, Object> body) throws IOException {
		var anthropic = provider.equals("anthropic");
		var input = String.valueOf(anthropic ? ((List<Map<String, Object>>) body.get("messages")).getLast().get("content") : body.get("input"));
		var instructions = String.valueOf(anthropic ? body.get("system") : body.get("instructions"));
		var format = (Map<String, Object>) ((Map<String, Object>) body.getOrDefault(anthropic ? "output_config" : "text", Map.of())).get("format");
		var schema = format == null ? null : (Map<String, Object>) format.get("schema");
		var required = schema == null ? List.of() : (List<?>) schema.get("required");
		var text = schema == null ? String.join(" ", words(input))
				: StubServer.JSON.writeValueAsString(required.contains("sort") ? smartList(input, schema)
						: required.contains("songs") ? labels(input) : duplicates(input));
		// Output tokens are fixed 4-character slices of the text, and input tokens are characters
		// divided by 4, rounded up. Limits and usage here follow from that, not from any real
		// tokenizer.
		var tokens = new ArrayList<String>();
		for (var start = 0; start < text.length(); start += 4) {
			tokens.add(text.substring(start, Math.min(start + 4, text.length())));
		}
		var limit = ((Number) body.get(anthropic ? "max_tokens" : "max_output_tokens")).intValue();
		var sent = tokens.subList(0, Math.min(limit, tokens.size()));
		var complete = sent.size() == tokens.size();
		var usage = Map.of("input_tokens", (instructions.length() + input.length() + 3) / 4, "output_tokens", sent.size());
		try {
			gate.get(1, TimeUnit.MINUTES);
		} catch (Exception e) {
			// A hold never released lets the answer go after a minute.
		}

		exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		exchange.sendResponseHeaders(200, 0);
		var out = exchange.getResponseBody();
		if (anthropic) {
			event(out, "message_start", Map.of("type", "message_start", "message", Map.of("id", "msg_" + UUID.randomUUID(),
					"type", "message", "role", "assistant", "model", body.get("model"), "content", List.of(),
					"usage", Map.of("input_tokens", usage.get("input_tokens"), "output_tokens", 0))));
			event(out, "content_block_start", Map.of("type", "content_block_start", "index", 0, "content_block", Map.of("type", "text", "text", "")));
			for (var piece : sent) {
				event(out, "content_block_delta", Map.of("type", "content_block_delta", "index", 0, "delta", Map.of("type", "text_delta", "text", piece)));
			}
			event(out, "content_block_stop", Map.of("type", "content_block_stop", "index", 0));
			event(out, "message_delta", Map.of("type", "message_delta", "delta", Map.of("stop_reason", complete ? "end_turn" : "max_tokens"),
					"usage", Map.of("output_tokens", sent.size())));
			event(out, "message_stop", Map.of("type", "message_stop"));
			return;
		}
		var id = "resp_" + UUID.randomUUID();
		var item = "msg_" + UUID.randomUUID();
		// The Responses stream here sends only response.created, the text deltas and the final
		// event. The real API also sends response.in_progress and the output item, content part
		// and text done events, and numbers every event with sequence_number.
		event(out, "response.created", Map.of("type", "response.created", "response",
				Map.of("id", id, "object", "response", "status", "in_progress", "model", body.get("model"), "output", List.of())));
		for (var piece : sent) {
			event(out, "response.output_text.delta", Map.of("type", "response.output_text.delta", "item_id", item,
					"output_index", 0, "content_index", 0, "delta", piece));
		}
		var response = new LinkedHashMap<String, Object>(Map.of("id", id, "object", "response", "model", body.get("model"),
				"status", complete ? "completed" : "incomplete", "usage", usage,
				"output", List.of(Map.of("id", item, "type", "message", "role", "assistant", "content",
						List.of(Map.of("type", "output_text", "text", String.join("", sent)))))));
		if (!complete) {
			response.put("incomplete_details", Map.of("reason", "max_output_tokens"));
		}
		event(out, complete ? "response.completed" : "response.incomplete",
				Map.of("type", complete ? "response.completed" : "response.incomplete", "response", response));
	}

	/** Rows of the same normalized title and artist; with a source column, groups of both sources only. */
	private static Map<String, Object> duplicates(String input) {
		var rows = new LinkedHashMap<String, List<String[]>>();
		for (var line : input.split("\n")) {
			var cells = line.split("\t", -1);
			if (cells.length >= 4 && cells[0].matches("\\d+")) {
				var local = cells.length == 5;
				rows.computeIfAbsent(songKey(cells[local ? 2 : 1], cells[local ? 3 : 2]), ignored -> new ArrayList<>()).add(cells);
			}
		}
		var groups = new ArrayList<Map<String, Object>>();
		for (var group : rows.values()) {
			if (group.size() < 2 || group.getFirst().length == 5 && group.stream().map(cells -> cells[1]).distinct().count() < 2) {
				continue;
			}
			// Equal durations make it surer.
			var sameDuration = group.stream().map(cells -> cells[cells.length - 1]).distinct().count() == 1;
			var first = group.getFirst();
			groups.add(Map.of("items", group.stream().map(cells -> Integer.parseInt(cells[0])).toList(), "kind", "reupload",
					"confidence", sameDuration ? 95 : 85, "explanation", "\"%s\" by %s is listed %d times."
							.formatted(first[first.length - 3], first[first.length - 2], group.size())));
		}
		return Map.of("groups", groups);
	}

	/** Title and artist without accents, case, bracketed text, featuring, channel noise or the artist's prefix. */
	private static String songKey(String title, String artist) {
		var name = plain(title.replaceAll("[(\\[{][^)\\]}]*[)\\]}]", " ")).replaceAll("\\s+(feat|ft|featuring)\\b.*$", "");
		var by = plain(artist).replaceAll("(\\s*-\\s*topic|\\s*vevo|\\s+official)$", "");
		var separator = name.indexOf(" - ");
		if (separator > 0 && (by.isEmpty() || compact(name.substring(0, separator)).equals(compact(by)))) {
			by = name.substring(0, separator);
			name = name.substring(separator + 3);
		}
		return compact(name) + "|" + compact(by);
	}

	/** For each song to label, the labels in use whose words are words of its title or artist. */
	private static Map<String, Object> labels(String input) {
		var start = input.indexOf("Labels already in use:\n") + "Labels already in use:\n".length();
		var names = Arrays.stream(input.substring(start, input.indexOf("\n\nExamples, as title")).split("\n"))
				.map(line -> line.split(": ", 2)[0].strip()).filter(name -> !name.isEmpty()).toList();
		var songs = new ArrayList<Map<String, Object>>();
		var list = input.substring(input.lastIndexOf("\n\nSongs to label:\n") + "\n\nSongs to label:\n".length());
		for (var line : list.split("\n")) {
			var cells = line.split("\t", -1);
			if (cells.length < 4) {
				continue;
			}
			var words = " " + plain(cells[1] + " " + cells[2]).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
			var labels = names.stream().filter(name -> words.contains(" " + name.replace('-', ' ') + " ")).limit(3)
					.map(name -> Map.of("name", name, "confidence", 90)).toList();
			if (!labels.isEmpty()) {
				songs.add(Map.of("index", Integer.parseInt(cells[0]), "labels", labels));
			}
		}
		return Map.of("songs", songs);
	}

	/** The groups of the conditions the request names, see the top of this file. */
	private static Map<String, Object> smartList(String input, Map<String, Object> schema) {
		var properties = (Map<String, Object>) schema.get("properties");
		var condition = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>)
				((Map<String, Object>) properties.get("groups")).get("items")).get("properties")).get("conditions")).get("items")).get("properties");
		var fields = (List<String>) ((Map<String, Object>) condition.get("field")).get("enum");
		var labels = section(input, "Labels in use:\n", "\n\nFolders:\n").stream().map(line -> line.split("[:;] ", 2)[0]).toList();
		var folders = section(input, "\n\nFolders:\n", "\n\nCollection:").stream().map(line -> line.split(": ", 2)[0]).toList();
		var request = input.substring(input.indexOf("\n\nRequest:\n") + "\n\nRequest:\n".length()).split("\n\nCurrent list:\n")[0].strip();

		var words = request.split("\\s+");
		var groups = new ArrayList<Map<String, Object>>();
		var described = new ArrayList<String>();
		for (var i = 0; i < words.length; i++) {
			var word = words[i].replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}/]+$", "");
			var lower = word.toLowerCase(Locale.ROOT);
			var before = i == 0 ? "" : words[i - 1].toLowerCase(Locale.ROOT);
			Map<String, Object> found = null;
			if (fields.contains(lower) && i + 1 < words.length) {
				var value = words[++i].replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}/]+$", "");
				var operator = switch (lower) {
					case "title", "artist" -> "contains";
					case "duration" -> "between";
					case "added", "published", "played" -> "within";
					default -> "is";
				};
				var bounds = value.split("-", 2);
				found = Map.of("field", lower, "operator", operator, "value", operator.equals("between") ? "" : value,
						"min", operator.equals("between") ? bounds[0] : "",
						"max", operator.equals("between") && bounds.length == 2 ? bounds[1] : "");
			} else if (labels.contains(lower)) {
				found = Map.of("field", "label", "operator", "is", "value", lower, "min", "", "max", "");
			} else if (folders.stream().anyMatch(word::equalsIgnoreCase)) {
				var folder = folders.stream().filter(word::equalsIgnoreCase).findFirst().orElseThrow();
				found = Map.of("field", "folder", "operator", "is", "value", folder, "min", "", "max", "");
			}
			if (found == null) {
				continue;
			}
			described.add("%s%s %s %s".formatted(NEGATIONS.contains(before) ? "no " : "", found.get("field"), found.get("operator"),
					found.get("operator").equals("between") ? "desde " + found.get("min") : found.get("value")));
			if (OR.contains(before) && !groups.isEmpty()) {
				((List<Map<String, Object>>) groups.getLast().get("conditions")).add(found);
			} else {
				groups.add(Map.of("exclude", NEGATIONS.contains(before), "conditions", new ArrayList<>(List.of(found))));
			}
		}
		return Map.of("name", request.length() > 60 ? request.substring(0, 60).strip() : request,
				"explanation", groups.isEmpty() ? "" : "Guarda las canciones con " + String.join(", ", described) + ".",
				"groups", groups, "sort", Map.of("field", "title", "direction", "asc"), "limit", 0,
				"unsupported", groups.isEmpty() ? List.of(request) : List.of());
	}

	/** The lines of the input between two headings, but "(none)". */
	private static List<String> section(String input, String from, String to) {
		var start = input.indexOf(from) + from.length();
		return Arrays.stream(input.substring(start, input.indexOf(to, start)).split("\n"))
				.filter(line -> !line.isBlank() && !line.equals("(none)")).toList();
	}

	private static void event(OutputStream out, String name, Map<String, Object> data) throws IOException {
		out.write("event: %s\ndata: %s\n\n".formatted(name, StubServer.JSON.writeValueAsString(data)).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String plain(String value) {
		return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
				.replaceAll("\\s+", " ").strip();
	}

	private static String compact(String value) {
		return value.replaceAll("[^\\p{L}\\p{N}]+", "");
	}

	private static List<String> words(Object text) {
		return Arrays.stream(String.valueOf(text).strip().split("\\s+")).filter(word -> !word.isEmpty()).toList();
	}

	private static Map<String, Object> error(String type, String message) {
		return Map.of("type", "error", "error", Map.of("type", type, "message", message));
	}
}
