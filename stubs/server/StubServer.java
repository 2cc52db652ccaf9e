// The stand-in server: HTTPS on 127.0.0.1:443 for every outside host the program calls, routed by
// the Host header to one class a host. Run by Java's source launcher from stubs/run.
// Arguments: the PKCS12 key store, its password and the stubs folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tools.jackson.databind.json.JsonMapper;

public class StubServer {

	static final JsonMapper JSON = JsonMapper.builder().build();

	public static void main(String[] args) throws Exception {
		var stubs = Path.of(args[2]);
		Map<String, HttpHandler> hosts = new HashMap<>();
		hosts.put("api.github.com", new GitHub(stubs));
		hosts.put("github.com", hosts.get("api.github.com"));
		hosts.put("www.youtube.com", new YouTube(stubs));
		hosts.put("i.ytimg.com", hosts.get("www.youtube.com"));
		hosts.put("www.googleapis.com", hosts.get("www.youtube.com"));
		hosts.put("music.youtube.com", new YouTubeMusic(stubs));
		hosts.put("accounts.google.com", new Google(stubs));
		hosts.put("oauth2.googleapis.com", hosts.get("accounts.google.com"));
		hosts.put("openidconnect.googleapis.com", hosts.get("accounts.google.com"));
		hosts.put("ai.talnonex.test", new AiGateway(stubs));
		hosts.put("updates.talnonex.test", new R2(stubs));
		hosts.put("cloud.talnonex.test", new CloudApi());

		var keyStore = KeyStore.getInstance("PKCS12");
		try (var in = new FileInputStream(args[0])) {
			keyStore.load(in, args[1].toCharArray());
		}
		var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, args[1].toCharArray());
		var tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			var host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			var handler = hosts.get(host);
			try {
				if (handler == null) {
					send(exchange, 404, "text/plain", ("unknown host " + host).getBytes(StandardCharsets.UTF_8));
				} else {
					handler.handle(exchange);
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
		server.start();
		System.out.println("Stand-in server listening on 127.0.0.1:443 for " + hosts.keySet());
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	static void json(HttpExchange exchange, int status, Object body) throws IOException {
		send(exchange, status, "application/json", JSON.writeValueAsBytes(body));
	}

	static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		var raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (var pair : raw.split("&")) {
				var parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
