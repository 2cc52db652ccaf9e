// Stand-in for YouTube Music's internal API (music.youtube.com/youtubei/v1), over the playlists the
// YouTube stand-in holds (YouTube.PLAYLISTS):
// - POST /youtubei/v1/browse {"browseId": "VL<playlist id>"}: the playlist's page, its header with
//   the cover thumbnails (a playlist seeded with "cover": true has a custom cover under
//   i.ytimg.com/pl_c/, any other shows its first video's picture).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class YouTubeMusic implements HttpHandler {

	YouTubeMusic(Path stubs) {
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		Map<String, Object> body = route.startsWith("POST ") ? StubServer.JSON.readValue(exchange.getRequestBody(), Map.class) : Map.of();
		synchronized (YouTube.PLAYLISTS) {
			switch (route) {
				case "POST /youtubei/v1/browse" -> browse(exchange, String.valueOf(body.get("browseId")));
				default -> error(exchange, 404, "Requested entity was not found.", "NOT_FOUND");
			}
		}
	}

	private void browse(HttpExchange exchange, String browseId) throws IOException {
		var playlist = YouTube.PLAYLISTS.get(browseId.replaceFirst("^VL", ""));
		if (playlist == null || !browseId.startsWith("VL")) {
			error(exchange, 404, "Requested entity was not found.", "NOT_FOUND");
			return;
		}
		var header = Map.of("musicResponsiveHeaderRenderer", Map.of(
				"title", runs((String) playlist.get("title")),
				"description", Map.of("musicDescriptionShelfRenderer", Map.of("description", runs((String) playlist.get("description")))),
				"thumbnail", Map.of("musicThumbnailRenderer", Map.of("thumbnail", Map.of("thumbnails", cover(playlist))))));
		StubServer.json(exchange, 200, Map.of("contents", Map.of("twoColumnBrowseResultsRenderer", Map.of(
				"tabs", List.of(Map.of("tabRenderer", Map.of("content", Map.of("sectionListRenderer", Map.of("contents", List.of(header))))))))));
	}

	private static List<Map<String, Object>> cover(Map<String, Object> playlist) {
		var items = (List<Map<String, Object>>) playlist.get("items");
		var url = Boolean.TRUE.equals(playlist.get("cover")) ? "https://i.ytimg.com/pl_c/%s/studio_square_thumbnail.jpg".formatted(playlist.get("id"))
				: items.isEmpty() ? "https://www.gstatic.com/youtube/media/ytm/images/pbg/playlist-empty-state.png"
				: "https://i.ytimg.com/vi/%s/hqdefault.jpg".formatted(items.getFirst().get("videoId"));
		return List.of(Map.of("url", url + "?s=226", "width", 226, "height", 226), Map.of("url", url + "?s=544", "width", 544, "height", 544));
	}

	private static Map<String, Object> runs(String text) {
		return Map.of("runs", List.of(Map.of("text", text)));
	}

	/** Google's JSON error: {"error": {"code", "message", "status"}}. */
	private static void error(HttpExchange exchange, int code, String message, String status) throws IOException {
		StubServer.json(exchange, code, Map.of("error", Map.of("code", code, "message", message, "status", status)));
	}
}
