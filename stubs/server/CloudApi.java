// Stand-in for the TalnoNex cloud API (cloud.url, https://cloud.talnonex.test), as CloudApiService
// calls it. Every answer is {"success", "data", "error": {"code", "message"}}; 1201 denies access.
// - POST /v1/devices {"name", "platform"}, with the owner's Google access token (Google.user):
//   links a device of that owner and answers {"device": {"id", "name", "platform"}, "token"}.
// - DELETE /v1/devices/{id}, with the owner's Google access token: revokes that device's token.
// - POST /v1/records {"records": [...]}, with a device token: stores each record (collection, id,
//   data, deleted, modifiedAt) under the device's owner, the latest version per collection and id,
//   stamped with the device id and the next sequence number.
// - GET /v1/records?limit=n&cursor=c, with a device token: the owner's records after the sequence
//   number c (all of them without c), at most n, with the cursor of the last one and hasMore.
// State lives in memory, per owner (the Google user's sub).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudApi implements HttpHandler {

	private record Device(String id, String owner, String name, String platform) {
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Map<String, Map<String, Object>>> records = new HashMap<>();
	private long sequence;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var method = exchange.getRequestMethod();
		var authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		var token = authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
		synchronized (this) {
			if (path.equals("/v1/devices") && method.equals("POST")) {
				link(exchange, token);
			} else if (path.startsWith("/v1/devices/") && method.equals("DELETE")) {
				revoke(exchange, token, path.substring("/v1/devices/".length()));
			} else if (path.equals("/v1/records") && (method.equals("POST") || method.equals("GET"))) {
				var device = tokens.containsKey(token) ? devices.get(tokens.get(token)) : null;
				if (device == null) {
					error(exchange, 401, 1201, "The device token is not valid or was revoked");
				} else if (method.equals("POST")) {
					push(exchange, device);
				} else {
					pull(exchange, device);
				}
			} else {
				error(exchange, 404, 1200, "Not found: " + method + " " + path);
			}
		}
	}

	private void link(HttpExchange exchange, String ownerToken) throws IOException {
		var user = Google.user(ownerToken);
		if (user == null) {
			error(exchange, 401, 1201, "The owner's Google token is not valid");
			return;
		}
		Map<String, Object> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
		if (!(body.get("name") instanceof String name) || name.isBlank()) {
			error(exchange, 400, 1100, "name is required");
			return;
		}
		var device = new Device(UUID.randomUUID().toString(), user.get("sub"), name, String.valueOf(body.get("platform")));
		var bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		var token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		devices.put(device.id(), device);
		tokens.put(token, device.id());
		var data = Map.of("device", Map.of("id", device.id(), "name", device.name(), "platform", device.platform()), "token", token);
		StubServer.json(exchange, 201, Map.of("success", true, "data", data));
	}

	private void revoke(HttpExchange exchange, String ownerToken, String id) throws IOException {
		var user = Google.user(ownerToken);
		if (user == null) {
			error(exchange, 401, 1201, "The owner's Google token is not valid");
			return;
		}
		var device = devices.get(id);
		if (device == null || !device.owner().equals(user.get("sub"))) {
			error(exchange, 404, 1200, "Unknown device " + id);
			return;
		}
		devices.remove(id);
		tokens.values().removeIf(id::equals);
		StubServer.json(exchange, 200, Map.of("success", true));
	}

	private void push(HttpExchange exchange, Device device) throws IOException {
		Map<String, Object> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
		if (!(body.get("records") instanceof List<?> pushed)) {
			error(exchange, 400, 1100, "records is required");
			return;
		}
		var stored = records.computeIfAbsent(device.owner(), owner -> new LinkedHashMap<>());
		for (var item : pushed) {
			if (!(item instanceof Map<?, ?> record) || !(record.get("collection") instanceof String collection)
					|| !(record.get("id") instanceof String id)) {
				error(exchange, 400, 1100, "every record needs a collection and an id");
				return;
			}
			var key = collection + "/" + id;
			var version = new LinkedHashMap<String, Object>();
			version.put("collection", collection);
			version.put("id", id);
			version.put("data", record.get("data"));
			version.put("deleted", Boolean.TRUE.equals(record.get("deleted")));
			version.put("modifiedAt", record.get("modifiedAt"));
			version.put("deviceId", device.id());
			version.put("sequence", ++sequence);
			// Removed first, so the map keeps the records in the order of their sequence numbers.
			stored.remove(key);
			stored.put(key, version);
		}
		StubServer.json(exchange, 200, Map.of("success", true));
	}

	private void pull(HttpExchange exchange, Device device) throws IOException {
		var query = StubServer.query(exchange);
		long after;
		int limit;
		try {
			after = query.get("cursor") == null ? 0 : Long.parseLong(query.get("cursor"));
			limit = Integer.parseInt(query.getOrDefault("limit", "500"));
		} catch (NumberFormatException e) {
			error(exchange, 400, 1101, "cursor and limit must be numbers");
			return;
		}
		var page = new ArrayList<Map<String, Object>>();
		var hasMore = false;
		for (var record : records.getOrDefault(device.owner(), Map.of()).values()) {
			if ((long) record.get("sequence") <= after) {
				continue;
			}
			if (page.size() == limit) {
				hasMore = true;
				break;
			}
			page.add(record);
		}
		var data = new HashMap<String, Object>();
		data.put("records", page);
		data.put("cursor", page.isEmpty() ? query.get("cursor") : String.valueOf(page.getLast().get("sequence")));
		data.put("hasMore", hasMore);
		StubServer.json(exchange, 200, Map.of("success", true, "data", data));
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
		StubServer.json(exchange, status, Map.of("success", false, "error", Map.of("code", code, "message", message)));
	}
}
