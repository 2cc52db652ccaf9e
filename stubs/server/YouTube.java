// Stand-in for YouTube: the videos, playlists and items seeded from stubs/data/youtube.json, kept
// in memory. It serves www.youtube.com/watch?v=ID as the video's data in JSON (what the yt-dlp
// stand-in reads; an unplayable video answers 410) and i.ytimg.com/vi/ID/hqdefault.jpg as a
// picture drawn from the video's id.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class YouTube implements HttpHandler {

	static final Map<String, Map<String, Object>> VIDEOS = new LinkedHashMap<>();
	static final Map<String, Map<String, Object>> PLAYLISTS = new LinkedHashMap<>();

	YouTube(Path stubs) throws IOException {
		Map<String, List<Map<String, Object>>> seed = StubServer.JSON.readValue(stubs.resolve("data/youtube.json").toFile(), Map.class);
		seed.get("videos").forEach(video -> VIDEOS.put((String) video.get("id"), video));
		seed.get("playlists").forEach(playlist -> {
			playlist.put("items", new ArrayList<>((List<String>) playlist.get("items")));
			PLAYLISTS.put((String) playlist.get("id"), playlist);
		});
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		var path = exchange.getRequestURI().getPath();
		if (host.equals("www.youtube.com") && path.equals("/watch")) {
			var video = VIDEOS.get(StubServer.query(exchange).get("v"));
			if (video == null) {
				StubServer.json(exchange, 404, Map.of("error", "Video unavailable"));
			} else if (Boolean.FALSE.equals(video.get("playable"))) {
				StubServer.json(exchange, 410, Map.of("error", "This video is no longer available"));
			} else {
				StubServer.json(exchange, 200, video);
			}
		} else if (host.equals("i.ytimg.com") && path.matches("/(vi|pl_c)/[^/]+/.*\\.jpg")) {
			StubServer.send(exchange, 200, "image/jpeg", picture(path.split("/")[2]));
		} else {
			StubServer.json(exchange, 404, Map.of("error", Map.of("code", 404, "message", "Not Found")));
		}
	}

	/** A small JPEG whose colour comes from the id, so each video or playlist has its own. */
	static byte[] picture(String id) throws IOException {
		var image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		var graphics = image.createGraphics();
		graphics.setColor(new Color(id.hashCode() & 0xFFFFFF));
		graphics.fillRect(0, 0, 120, 90);
		graphics.dispose();
		var bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}
}
