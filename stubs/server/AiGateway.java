// Stand-in for the AI gateway of ai.url (ai.talnonex.test), with the providers behind it:
// - POST /anthropic/v1/messages (Messages API: x-api-key) and POST /openai/v1/responses
//   (Responses API: Authorization: Bearer key), both behind the gateway token of
//   cf-aig-authorization: Bearer token.
// The gateway token and the keys each provider accepts are those of stubs/data/ai.json; any other
// gets 401 with the provider's error body. No model is run: the answer is the user's own words,
// one token a word, cut at the request's output limit (max_tokens, max_output_tokens).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AiGateway implements HttpHandler {

	private final String token;
	private final Map<String, List<String>> keys;

	AiGateway(Path stubs) throws IOException {
		Map<String, Object> data = StubServer.JSON.readValue(stubs.resolve("data/ai.json").toFile(), Map.class);
		this.token = (String) data.get("token");
		this.keys = (Map<String, List<String>>) data.get("keys");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var headers = exchange.getRequestHeaders();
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
			StubServer.json(exchange, 401, error("authentication_error", "invalid API key"));
			return;
		}
		Map<String, Object> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
		if (provider.equals("anthropic")) {
			List<Map<String, Object>> messages = (List<Map<String, Object>>) body.get("messages");
			var words = words(messages.getLast().get("content"));
			var limit = ((Number) body.get("max_tokens")).intValue();
			var answer = words.subList(0, Math.min(limit, words.size()));
			StubServer.json(exchange, 200, Map.of("id", "msg_" + UUID.randomUUID(), "type", "message", "role", "assistant",
					"model", body.get("model"), "content", List.of(Map.of("type", "text", "text", String.join(" ", answer))),
					"stop_reason", answer.size() < words.size() ? "max_tokens" : "end_turn",
					"usage", Map.of("input_tokens", words.size(), "output_tokens", answer.size())));
		} else {
			var words = words(body.get("input"));
			var limit = ((Number) body.get("max_output_tokens")).intValue();
			var answer = words.subList(0, Math.min(limit, words.size()));
			var complete = answer.size() == words.size();
			StubServer.json(exchange, 200, Map.of("id", "resp_" + UUID.randomUUID(), "object", "response",
					"status", complete ? "completed" : "incomplete", "model", body.get("model"),
					"output", List.of(Map.of("type", "message", "role", "assistant", "content",
							List.of(Map.of("type", "output_text", "text", String.join(" ", answer))))),
					"usage", Map.of("input_tokens", words.size(), "output_tokens", answer.size())));
		}
	}

	private static List<String> words(Object text) {
		return Arrays.stream(String.valueOf(text).strip().split("\\s+")).filter(word -> !word.isEmpty()).toList();
	}

	private static Map<String, Object> error(String type, String message) {
		return Map.of("type", "error", "error", Map.of("type", type, "message", message));
	}
}
