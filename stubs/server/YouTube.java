// Stand-in for YouTube: the videos, playlists and items seeded from stubs/data/youtube.json, kept
// in memory (the YouTube Music stand-in edits the same playlists). It serves:
// - www.youtube.com/watch?v=ID as the video's data in JSON (what the yt-dlp stand-in reads; an
//   unplayable video answers 410, and a blocked one, which the Data API lists as any other, 451
//   as not made available in this country) and i.ytimg.com/vi/ID/*.jpg and /pl_c/ID/*.jpg as a
//   picture drawn from the id.
// - www.googleapis.com/youtube/v3, the YouTube Data API for the signed-in user's bearer token
//   (checked with Google.user): GET playlists (mine=true or id=...), GET and POST playlistItems,
//   GET videos, with the parts asked, maxResults (default 5) and pageToken/nextPageToken paging,
//   and errors in Google's JSON shape. Every playlist belongs to that user. An unplayable video
//   reads as deleted: its items keep only their id, and videos leaves it out.
// Control for tests, on www.googleapis.com: POST /stub/playlists {"title", "description",
// "videoIds": [...]} adds a playlist holding those videos (repeats allowed) and answers its id.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

public class YouTube implements HttpHandler {

	static final Map<String, Map<String, Object>> VIDEOS = new LinkedHashMap<>();
	/** Playlists by id; "items" holds the entries, each {id, setVideoId, videoId, addedAt}. Lock on PLAYLISTS. */
	static final Map<String, Map<String, Object>> PLAYLISTS = new LinkedHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	YouTube(Path stubs) throws IOException {
		Map<String, List<Map<String, Object>>> seed = StubServer.JSON.readValue(stubs.resolve("data/youtube.json").toFile(), Map.class);
		seed.get("videos").forEach(video -> VIDEOS.put((String) video.get("id"), video));
		seed.get("playlists").forEach(playlist -> {
			playlist.put("items", new ArrayList<>(((List<String>) playlist.get("items")).stream()
					.map(videoId -> item(videoId, (String) playlist.get("publishedAt"))).toList()));
			PLAYLISTS.put((String) playlist.get("id"), playlist);
		});
	}

	/** A new playlist entry of a video, with ids of its own for the Data API and YouTube Music. */
	static Map<String, Object> item(String videoId, String addedAt) {
		return new LinkedHashMap<>(Map.of("id", "PLI" + random(12), "setVideoId", random(8), "videoId", videoId, "addedAt", addedAt));
	}

	/** A new playlist of the user, or null when a video id is unknown. Call with PLAYLISTS locked. */
	static Map<String, Object> addPlaylist(String title, String description, String privacy, List<String> videoIds) {
		if (!VIDEOS.keySet().containsAll(videoIds)) {
			return null;
		}
		var now = Instant.now().toString();
		var playlist = new LinkedHashMap<String, Object>(Map.of("id", "PL" + random(24), "title", title, "description", description,
				"privacy", privacy, "publishedAt", now));
		playlist.put("items", new ArrayList<>(videoIds.stream().map(videoId -> item(videoId, now)).toList()));
		PLAYLISTS.put((String) playlist.get("id"), playlist);
		return playlist;
	}

	static String random(int bytes) {
		var random = new byte[bytes];
		RANDOM.nextBytes(random);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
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
			} else if (Boolean.TRUE.equals(video.get("blocked"))) {
				StubServer.json(exchange, 451, Map.of("error", "Video unavailable. The uploader has not made this video available in your country"));
			} else {
				// The seed record is sent as JSON, where YouTube serves the watch page as HTML.
				StubServer.json(exchange, 200, video);
			}
		} else if (host.equals("i.ytimg.com") && path.matches("/(vi|pl_c)/[^/]+/.*\\.jpg")) {
			// Every file name gets the same 120 by 90 picture, unlike i.ytimg.com, where
			// mqdefault.jpg is 320 by 180 and hqdefault.jpg is 480 by 360.
			StubServer.send(exchange, 200, "image/jpeg", picture(path.split("/")[2]));
		} else if (host.equals("www.googleapis.com")) {
			synchronized (PLAYLISTS) {
				dataApi(exchange, exchange.getRequestMethod() + " " + path);
			}
		} else {
			StubServer.json(exchange, 404, Map.of("error", Map.of("code", 404, "message", "Not Found")));
		}
	}

	private void dataApi(HttpExchange exchange, String route) throws IOException {
		if (route.equals("POST /stub/playlists")) {
			Map<String, Object> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
			var playlist = addPlaylist((String) body.get("title"), (String) body.get("description"), "private", (List<String>) body.get("videoIds"));
			StubServer.json(exchange, playlist == null ? 400 : 200, playlist == null ? Map.of("error", "unknown video") : Map.of("id", playlist.get("id")));
			return;
		}
		var authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		var user = Google.user(authorization.startsWith("Bearer ") ? authorization.substring(7) : null);
		if (user == null) {
			error(exchange, 401, "Request had invalid authentication credentials.", "authError", "Authorization");
			return;
		}
		var query = StubServer.query(exchange);
		// A missing part gives resources with only kind and id, unlike the Data API, which refuses
		// a list or insert without part.
		var parts = Arrays.asList(query.getOrDefault("part", "").split(","));
		switch (route) {
			case "GET /youtube/v3/playlists" -> {
				// mine and channelId are not read: with no id every playlist is listed, unlike the
				// Data API, which wants exactly one filter.
				var ids = query.containsKey("id") ? Arrays.asList(query.get("id").split(",")) : null;
				page(exchange, query, PLAYLISTS.values().stream().filter(p -> ids == null || ids.contains(p.get("id")))
						.map(p -> playlist(p, parts, user)).toList());
			}
			case "GET /youtube/v3/playlistItems" -> {
				var playlist = PLAYLISTS.get(query.get("playlistId"));
				if (playlist == null) {
					error(exchange, 404, "The playlist identified with the request's playlistId parameter cannot be found.", "playlistNotFound", "playlistId");
					return;
				}
				var items = (List<Map<String, Object>>) playlist.get("items");
				page(exchange, query, IntStream.range(0, items.size()).mapToObj(i -> playlistItem(playlist, items.get(i), i, parts, user)).toList());
			}
			case "POST /youtube/v3/playlistItems" -> {
				Map<String, Map<String, Object>> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
				var snippet = body.getOrDefault("snippet", Map.of());
				var playlist = PLAYLISTS.get(snippet.get("playlistId"));
				var resource = (Map<String, String>) snippet.getOrDefault("resourceId", Map.of());
				if (playlist == null) {
					error(exchange, 404, "Playlist not found.", "playlistNotFound", "playlistId");
				} else if (!VIDEOS.containsKey(resource.get("videoId"))) {
					error(exchange, 404, "Video not found.", "videoNotFound", "videoId");
				} else {
					var items = (List<Map<String, Object>>) playlist.get("items");
					// snippet.position is not read, so the item always goes to the end, unlike the
					// Data API, which inserts at that position when given.
					var item = item(resource.get("videoId"), Instant.now().toString());
					items.add(item);
					StubServer.json(exchange, 200, playlistItem(playlist, item, items.size() - 1, parts, user));
				}
			}
			case "GET /youtube/v3/videos" -> {
				var ids = Arrays.asList(query.getOrDefault("id", "").split(","));
				page(exchange, query, ids.stream().map(VIDEOS::get).filter(v -> v != null && !Boolean.FALSE.equals(v.get("playable")))
						.map(v -> video(v, parts)).toList());
			}
			default -> error(exchange, 404, "Not Found", "notFound", null);
		}
	}

	/** One page of resources: maxResults of them from the offset the pageToken holds. */
	private static void page(HttpExchange exchange, Map<String, String> query, List<Map<String, Object>> resources) throws IOException {
		int offset;
		try {
			var token = query.get("pageToken");
			offset = token == null ? 0 : Integer.parseInt(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).substring(1));
		} catch (RuntimeException e) {
			error(exchange, 400, "The request specifies an invalid page token.", "invalidPageToken", "pageToken");
			return;
		}
		// maxResults is not held to the Data API's range of 0 to 50, and a value that is not a
		// number throws, so StubServer answers 500.
		var size = Integer.parseInt(query.getOrDefault("maxResults", "5"));
		var end = Math.min(resources.size(), offset + size);
		var body = new LinkedHashMap<String, Object>();
		body.put("kind", "youtube#listResponse");
		if (end < resources.size()) {
			body.put("nextPageToken", Base64.getUrlEncoder().withoutPadding().encodeToString(("p" + end).getBytes(StandardCharsets.UTF_8)));
		}
		body.put("pageInfo", Map.of("totalResults", resources.size(), "resultsPerPage", size));
		body.put("items", resources.subList(Math.min(offset, end), end));
		StubServer.json(exchange, 200, body);
	}

	private static Map<String, Object> playlist(Map<String, Object> playlist, List<String> parts, Map<String, String> user) {
		var items = (List<Map<String, Object>>) playlist.get("items");
		var resource = new LinkedHashMap<String, Object>(Map.of("kind", "youtube#playlist", "id", playlist.get("id")));
		if (parts.contains("snippet")) {
			resource.put("snippet", Map.of("publishedAt", playlist.get("publishedAt"), "channelId", "UC" + user.get("sub"),
					"title", playlist.get("title"), "description", playlist.get("description"), "channelTitle", user.get("name"),
					"thumbnails", items.isEmpty() ? Map.of("default", Map.of("url", "https://i.ytimg.com/img/no_thumbnail.jpg"))
							: thumbnails((String) items.getFirst().get("videoId"))));
		}
		if (parts.contains("status")) {
			resource.put("status", Map.of("privacyStatus", playlist.get("privacy")));
		}
		if (parts.contains("contentDetails")) {
			resource.put("contentDetails", Map.of("itemCount", items.size()));
		}
		return resource;
	}

	private static Map<String, Object> playlistItem(Map<String, Object> playlist, Map<String, Object> item, int position,
			List<String> parts, Map<String, String> user) {
		var video = VIDEOS.get(item.get("videoId"));
		var deleted = Boolean.FALSE.equals(video.get("playable"));
		var resource = new LinkedHashMap<String, Object>(Map.of("kind", "youtube#playlistItem", "id", item.get("id")));
		if (parts.contains("snippet")) {
			var snippet = new LinkedHashMap<String, Object>(Map.of("publishedAt", item.get("addedAt"), "channelId", "UC" + user.get("sub"),
					"title", deleted ? "Deleted video" : video.get("title"),
					"description", deleted ? "This video is unavailable." : video.getOrDefault("description", ""),
					"channelTitle", user.get("name"), "playlistId", playlist.get("id"), "position", position,
					"resourceId", Map.of("kind", "youtube#video", "videoId", video.get("id"))));
			if (!deleted) {
				snippet.put("thumbnails", thumbnails((String) video.get("id")));
				snippet.put("videoOwnerChannelTitle", video.get("channel"));
			}
			resource.put("snippet", snippet);
		}
		if (parts.contains("contentDetails")) {
			resource.put("contentDetails", deleted ? Map.of("videoId", video.get("id"))
					: Map.of("videoId", video.get("id"), "videoPublishedAt", video.get("publishedAt")));
		}
		if (parts.contains("status")) {
			resource.put("status", Map.of("privacyStatus", deleted ? "privacyStatusUnspecified" : video.getOrDefault("privacy", "public")));
		}
		return resource;
	}

	private static Map<String, Object> video(Map<String, Object> video, List<String> parts) {
		var resource = new LinkedHashMap<String, Object>(Map.of("kind", "youtube#video", "id", video.get("id")));
		if (parts.contains("snippet")) {
			resource.put("snippet", Map.of("publishedAt", video.get("publishedAt"), "title", video.get("title"),
					"channelTitle", video.get("channel"), "thumbnails", thumbnails((String) video.get("id"))));
		}
		if (parts.contains("status")) {
			resource.put("status", Map.of("uploadStatus", "processed", "privacyStatus", video.getOrDefault("privacy", "public"),
					"embeddable", video.getOrDefault("embeddable", true)));
		}
		if (parts.contains("contentDetails")) {
			resource.put("contentDetails", Map.of("duration", Duration.ofSeconds((Integer) video.get("duration")).toString(),
					"contentRating", Map.of()));
		}
		return resource;
	}

	private static Map<String, Object> thumbnails(String videoId) {
		return Map.of("default", Map.of("url", "https://i.ytimg.com/vi/%s/default.jpg".formatted(videoId), "width", 120, "height", 90),
				"medium", Map.of("url", "https://i.ytimg.com/vi/%s/mqdefault.jpg".formatted(videoId), "width", 320, "height", 180),
				"high", Map.of("url", "https://i.ytimg.com/vi/%s/hqdefault.jpg".formatted(videoId), "width", 480, "height", 360));
	}

	/** Google's JSON error: {"error": {"code", "message", "errors": [{message, domain, reason, location}], "status"}}. */
	private static void error(HttpExchange exchange, int code, String message, String reason, String location) throws IOException {
		var detail = new LinkedHashMap<String, Object>(Map.of("message", message, "domain", code == 401 ? "global" : "youtube.api", "reason", reason));
		if (location != null) {
			detail.put("location", location);
			detail.put("locationType", code == 401 ? "header" : "parameter");
		}
		StubServer.json(exchange, code, Map.of("error", Map.of("code", code, "message", message, "errors", List.of(detail),
				"status", switch (code) { case 400 -> "INVALID_ARGUMENT"; case 401 -> "UNAUTHENTICATED"; default -> "NOT_FOUND"; })));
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
