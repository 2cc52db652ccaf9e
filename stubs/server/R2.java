// Stand-in for the app's update bucket on Cloudflare R2 (updates.talnonex.test, the r2 URLs of the
// conf files): GET /latest.json gives the published version with the SHA-256 of the jar that
// GET /talnonex.jar serves, computed from that jar. At start it publishes the version and the built
// jar named in stubs/data/r2.json.
// A version is published with PUT /talnonex.jar?version=X, the jar as the body; a "sha" parameter
// there publishes that digest instead of the real one.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class R2 implements HttpHandler {

	private record Release(String version, byte[] jar, String sha) {
	}

	private volatile Release latest;

	R2(Path stubs) throws IOException {
		Map<String, String> seed = StubServer.JSON.readValue(stubs.resolve("data/r2.json").toFile(), Map.class);
		var jar = stubs.getParent().resolve(seed.get("jar"));
		publish(seed.get("version"), Files.exists(jar) ? Files.readAllBytes(jar) : new byte[0], null);
	}

	private void publish(String version, byte[] jar, String sha) {
		latest = new Release(version, jar, sha != null ? sha : StubServer.sha256(jar));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var method = exchange.getRequestMethod();
		var release = latest;
		if (path.equals("/latest.json") && method.equals("GET")) {
			StubServer.json(exchange, 200, Map.of("version", release.version(), "sha", release.sha()));
		} else if (path.equals("/talnonex.jar") && method.equals("GET")) {
			StubServer.send(exchange, 200, "application/java-archive", release.jar());
		} else if (path.equals("/talnonex.jar") && method.equals("PUT")) {
			var query = StubServer.query(exchange);
			publish(query.get("version"), exchange.getRequestBody().readAllBytes(), query.get("sha"));
			// Answers the release as JSON, where R2 answers an upload with an empty body.
			StubServer.json(exchange, 200, Map.of("version", latest.version(), "sha", latest.sha()));
		} else {
			StubServer.send(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes());
		}
	}
}
