// Stand-in for GitHub's releases (api.github.com and github.com downloads): publishes the tool
// stand-ins of stubs/tools as the latest release of each repository the program installs from,
// with the asset names it expects and SHA-256 digests computed from the files served.
// A release is published with POST /repos/{owner}/{repo}/releases {"tag_name": ...}; a "digest"
// field there publishes that digest instead of the real one.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GitHub implements HttpHandler {

	private record Release(String tag, String asset, byte[] bytes, String digest) {
	}

	private final Path tools;
	private final Map<String, Release> latest = new ConcurrentHashMap<>();

	GitHub(Path stubs) throws IOException {
		this.tools = stubs.resolve("tools");
		Map<String, String> tags = StubServer.JSON.readValue(stubs.resolve("data/github.json").toFile(), Map.class);
		for (var entry : tags.entrySet()) {
			publish(entry.getKey(), entry.getValue(), null);
		}
	}

	private void publish(String repository, String tag, String digest) throws IOException {
		var release = switch (repository) {
			case "yt-dlp/yt-dlp" -> new Release(tag, "yt-dlp.exe", Files.readAllBytes(tools.resolve("yt-dlp.exe")), null);
			case "GyanD/codexffmpeg" -> new Release(tag, "ffmpeg-%s-essentials_build.zip".formatted(tag),
					zip("ffmpeg-%s-essentials_build/bin/".formatted(tag), List.of("ffmpeg.exe", "ffprobe.exe")), null);
			case "denoland/deno" -> new Release(tag, "deno-x86_64-pc-windows-msvc.zip", zip("", List.of("deno.exe")), null);
			default -> throw new IllegalArgumentException("unknown repository " + repository);
		};
		latest.put(repository, new Release(tag, release.asset(), release.bytes(), digest != null ? digest : StubServer.sha256(release.bytes())));
	}

	private byte[] zip(String folder, List<String> names) throws IOException {
		var bytes = new ByteArrayOutputStream();
		try (var zip = new ZipOutputStream(bytes)) {
			for (var name : names) {
				zip.putNextEntry(new ZipEntry(folder + name));
				zip.write(Files.readAllBytes(tools.resolve(name)));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var parts = path.split("/");
		if (path.startsWith("/repos/") && parts.length == 6 && path.endsWith("/releases/latest")) {
			var release = latest.get(parts[2] + "/" + parts[3]);
			if (release == null) {
				StubServer.json(exchange, 404, Map.of("message", "Not Found"));
				return;
			}
			var url = "https://github.com/%s/%s/releases/download/%s/%s".formatted(parts[2], parts[3], release.tag(), release.asset());
			StubServer.json(exchange, 200, Map.of("tag_name", release.tag(), "assets", List.of(Map.of(
					"name", release.asset(), "browser_download_url", url, "size", release.bytes().length,
					"digest", "sha256:" + release.digest()))));
		} else if (path.startsWith("/repos/") && parts.length == 5 && path.endsWith("/releases")
				&& exchange.getRequestMethod().equals("POST")) {
			// Publishing here needs no authentication and reads a "digest" field. GitHub's
			// create-release call requires a token and has no such field.
			Map<String, String> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
			publish(parts[2] + "/" + parts[3], body.get("tag_name"), body.get("digest"));
			StubServer.json(exchange, 201, Map.of("tag_name", body.get("tag_name")));
		} else if (parts.length == 7 && parts[3].equals("releases") && parts[4].equals("download")) {
			var release = latest.get(parts[1] + "/" + parts[2]);
			if (release == null || !release.tag().equals(parts[5]) || !release.asset().equals(parts[6])) {
				StubServer.send(exchange, 404, "text/plain", "Not Found".getBytes());
				return;
			}
			// The asset is served directly with 200, whereas github.com answers a release download
			// URL with a redirect to its storage host.
			StubServer.send(exchange, 200, "application/octet-stream", release.bytes());
		} else {
			StubServer.json(exchange, 404, Map.of("message", "Not Found"));
		}
	}
}
