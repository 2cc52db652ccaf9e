// Stand-in for the TalnoNex app on an Android phone (the device of stubs/data/phone.json): announces
// itself over mDNS as _talnonex._tcp.local. with the TXT properties id, version and model, and
// serves over cleartext HTTP the routes the program's PhoneApiService calls, over a folder of its
// own (one subfolder a kind: youtube, local, videos), answering {"data": ...} or {"error": ...}.
// - POST /v1/pair {code, desktop}: with the pairing code printed at start, grants a token (error
//   2001 for a wrong code); every other /v1 route takes that token as bearer (error 2000 if not).
// - GET /v1/status; /v1/folders/{kind}/files (GET list, PUT write, DELETE), /cover (PUT, DELETE:
//   the folder's .cover.jpg), /folders (POST create), /folders/move, /folders/empty (DELETE),
//   /scan, /manifest (kept as {kind}.manifest.json).
// - PUT /v1/catalog (kept as catalog.json; drops the changes and plays it says were applied);
//   GET /v1/catalog/changes and /v1/catalog/plays: what the phone recorded and the program has not
//   applied yet.
// Control for tests (what a user does on the phone): POST /stub/changes {id, liked, rating} and
// POST /stub/plays {id, skipped} record a change or a play now.
// Arguments: the address to serve and announce on, the stubs folder and the phone's folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import tools.jackson.databind.json.JsonMapper;

public class Phone {

	static final JsonMapper JSON = JsonMapper.builder().build();

	static Map<String, String> device;
	static Path root;
	static final String CODE = "%06d".formatted(new SecureRandom().nextInt(1_000_000));
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	static final List<Map<String, Object>> changes = new CopyOnWriteArrayList<>();
	static final List<Map<String, Object>> plays = new CopyOnWriteArrayList<>();
	static final AtomicLong seq = new AtomicLong();

	public static void main(String[] args) throws Exception {
		device = JSON.readValue(Path.of(args[1], "data/phone.json").toFile(), Map.class);
		root = Files.createDirectories(Path.of(args[2]));
		var address = InetAddress.getByName(args[0]);
		var server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, Map.of("error", Map.of("code", 0, "message", String.valueOf(e))));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
		server.start();
		var mdns = JmDNS.create(address, device.get("name"));
		mdns.registerService(ServiceInfo.create("_talnonex._tcp.local.", device.get("name"), server.getAddress().getPort(), 0, 0,
				Map.of("id", device.get("id"), "version", device.get("version"), "model", device.get("model"))));
		System.out.printf("Phone <%s> announced on %s:%d, pairing code %s%n", device.get("name"), args[0], server.getAddress().getPort(), CODE);
	}

	static void handle(HttpExchange exchange) throws IOException {
		var method = exchange.getRequestMethod();
		var route = exchange.getRequestURI().getPath();
		var query = new HashMap<String, String>();
		var raw = exchange.getRequestURI().getRawQuery();
		for (var pair : raw == null ? new String[0] : raw.split("&")) {
			var parts = pair.split("=", 2);
			query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
		}
		if (route.startsWith("/stub/")) {
			Map<String, Object> entry = new HashMap<>(JSON.readValue(exchange.getRequestBody(), Map.class));
			entry.put("at", System.currentTimeMillis());
			if (route.equals("/stub/plays")) {
				entry.put("seq", seq.incrementAndGet());
			}
			(route.equals("/stub/plays") ? plays : changes).add(entry);
			System.out.printf("Recorded %s %s%n", route.substring(6), entry);
			send(exchange, 200, Map.of("data", entry));
			return;
		}
		if (route.equals("/v1/pair")) {
			Map<String, String> body = JSON.readValue(exchange.getRequestBody(), Map.class);
			if (!CODE.equals(body.get("code"))) {
				send(exchange, 403, Map.of("error", Map.of("code", 2001, "message", "el código <%s> no es el de este teléfono".formatted(body.get("code")))));
				return;
			}
			var token = UUID.randomUUID().toString();
			tokens.add(token);
			System.out.printf("Paired with <%s>%n", body.get("desktop"));
			send(exchange, 200, Map.of("data", Map.of("id", device.get("id"), "device", device.get("name"), "token", token)));
			return;
		}
		var authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			send(exchange, 401, Map.of("error", Map.of("code", 2000, "message", "este equipo no está emparejado")));
			return;
		}
		Object data = Map.of();
		if (route.equals("/v1/status")) {
			data = Map.of("model", device.get("model"), "version", device.get("version"), "android", device.get("android"),
					"usableSpace", Files.getFileStore(root).getUsableSpace(), "filesAccess", true);
		} else if (route.equals("/v1/catalog/changes")) {
			data = changes;
		} else if (route.equals("/v1/catalog/plays")) {
			data = plays;
		} else if (route.equals("/v1/catalog")) {
			Map<String, Object> catalog = JSON.readValue(exchange.getRequestBody(), Map.class);
			Files.write(root.resolve("catalog.json"), JSON.writeValueAsBytes(catalog));
			var applied = catalog.get("applied") == null ? Long.MIN_VALUE : ((Number) catalog.get("applied")).longValue();
			var playsApplied = catalog.get("playsApplied") == null ? Long.MIN_VALUE : ((Number) catalog.get("playsApplied")).longValue();
			changes.removeIf(change -> ((Number) change.get("at")).longValue() <= applied);
			plays.removeIf(play -> ((Number) play.get("seq")).longValue() <= playsApplied);
		} else if (route.startsWith("/v1/folders/")) {
			var parts = route.split("/", 5);
			var kind = Files.createDirectories(root.resolve(parts[3]));
			var path = kind.resolve(query.getOrDefault("path", ""));
			switch (method + " " + parts[4]) {
				case "GET files" -> {
					var files = new ArrayList<Map<String, Object>>();
					if (Files.isDirectory(path)) {
						try (var walk = Files.walk(path, query.get("recursive").equals("true") ? Integer.MAX_VALUE : 1)) {
							for (var file : walk.filter(Files::isRegularFile).toList()) {
								files.add(Map.of("path", path.relativize(file).toString(), "size", Files.size(file)));
							}
						}
					}
					data = Map.of("exists", Files.isDirectory(path), "files", files);
				}
				case "PUT files" -> Files.copy(exchange.getRequestBody(), Files.createDirectories(path.getParent()).resolve(path.getFileName()),
						StandardCopyOption.REPLACE_EXISTING);
				case "DELETE files" -> delete(path);
				case "PUT cover" -> Files.copy(exchange.getRequestBody(), path.resolve(".cover.jpg"), StandardCopyOption.REPLACE_EXISTING);
				case "DELETE cover" -> Files.deleteIfExists(path.resolve(".cover.jpg"));
				case "POST folders" -> Files.createDirectories(path);
				case "POST folders/move" -> {
					Map<String, String> body = JSON.readValue(exchange.getRequestBody(), Map.class);
					Files.move(kind.resolve(body.get("from")), kind.resolve(body.get("to")));
				}
				case "DELETE folders/empty" -> {
					try (var walk = Files.walk(kind)) {
						for (var folder : walk.filter(Files::isDirectory).filter(folder -> !folder.equals(kind)).sorted(Comparator.reverseOrder()).toList()) {
							try (var entries = Files.list(folder)) {
								if (entries.findAny().isEmpty()) {
									Files.delete(folder);
								}
							}
						}
					}
				}
				case "POST scan" -> System.out.printf("Media scan of %s%n", parts[3]);
				case "PUT manifest" -> Files.copy(exchange.getRequestBody(), root.resolve(parts[3] + ".manifest.json"), StandardCopyOption.REPLACE_EXISTING);
				default -> {
					send(exchange, 404, Map.of("error", Map.of("code", 0, "message", "no existe " + route)));
					return;
				}
			}
		} else {
			send(exchange, 404, Map.of("error", Map.of("code", 0, "message", "no existe " + route)));
			return;
		}
		send(exchange, 200, Map.of("data", data));
	}

	static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (var walk = Files.walk(path)) {
				for (var file : walk.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(file);
				}
			}
		}
	}

	static void send(HttpExchange exchange, int status, Object body) throws IOException {
		var bytes = JSON.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
