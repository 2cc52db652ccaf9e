// Stand-in for YouTube Music's internal API (music.youtube.com/youtubei/v1), over the playlists the
// YouTube stand-in holds (YouTube.PLAYLISTS), so what is changed here shows in the Data API too.
// A request is of the signed-in session of stubs/data/youtube-music.json when its Cookie header
// holds each of that file's cookies and its Authorization is "SAPISIDHASH <time>_<sha1 of
// '<time> <SAPISID> <Origin>'>" (__Secure-3PAPISID before SAPISID); any other answers 401.
// - POST account/account_menu: the session's account (name and handle).
// - POST browse {"browseId": "VL<playlist id>"}: the playlist's page: its header with the cover
//   thumbnails (a playlist seeded with "cover": true has a custom cover under i.ytimg.com/pl_c/,
//   any other shows its first video's picture) and its shelf of items (videoId and
//   playlistSetVideoId), 100 a page; {"continuation": token} answers the next page. Without a
//   Cookie header (as the cover is read) the page is answered too; every other route needs the
//   session.
// - POST browse/edit_playlist {"playlistId", "actions": [...]}: ACTION_ADD_VIDEO (a known video;
//   with DEDUPE_OPTION_CHECK not one already there), ACTION_REMOVE_VIDEO (videoId and setVideoId),
//   ACTION_MOVE_VIDEO_BEFORE (before movedSetVideoIdSuccessor, or to the end without one),
//   ACTION_SET_PLAYLIST_NAME, ACTION_SET_PLAYLIST_DESCRIPTION; all or none: one that cannot be done
//   answers STATUS_FAILED and changes nothing.
// - POST playlist/create {"title", "description", "privacyStatus"} answers the new playlistId;
//   POST playlist/delete {"playlistId"}.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YouTubeMusic implements HttpHandler {

	private static final int PAGE = 100;

	private final Map<String, String> cookies;
	private final Map<String, String> account;

	YouTubeMusic(Path stubs) throws IOException {
		Map<String, Map<String, String>> data = StubServer.JSON.readValue(stubs.resolve("data/youtube-music.json").toFile(), Map.class);
		cookies = data.get("cookies");
		account = data.get("account");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		Map<String, Object> body = route.startsWith("POST ") ? StubServer.JSON.readValue(exchange.getRequestBody(), Map.class) : Map.of();
		var cookie = exchange.getRequestHeaders().getFirst("Cookie");
		// A browse without a Cookie header reads any playlist, private ones too, unlike YouTube
		// Music, which shows a private playlist only to its owner.
		if ((cookie != null || !route.equals("POST /youtubei/v1/browse")) && !signedIn(exchange, cookie)) {
			error(exchange, 401, "Request had invalid authentication credentials.", "UNAUTHENTICATED");
			return;
		}
		synchronized (YouTube.PLAYLISTS) {
			switch (route) {
				case "POST /youtubei/v1/account/account_menu" -> {
					var header = Map.of("accountName", runs(account.get("name")), "channelHandle", runs(account.get("handle")));
					StubServer.json(exchange, 200, Map.of("actions", List.of(Map.of("openPopupAction", Map.of("popup", Map.of("multiPageMenuRenderer",
							Map.of("header", Map.of("activeAccountHeaderRenderer", header))))))));
				}
				case "POST /youtubei/v1/browse" -> {
					if (body.containsKey("continuation")) {
						continuation(exchange, (String) body.get("continuation"));
					} else {
						browse(exchange, String.valueOf(body.get("browseId")));
					}
				}
				case "POST /youtubei/v1/browse/edit_playlist" -> edit(exchange, body);
				case "POST /youtubei/v1/playlist/create" -> {
					var playlist = YouTube.addPlaylist(String.valueOf(body.get("title")), String.valueOf(body.getOrDefault("description", "")),
							String.valueOf(body.getOrDefault("privacyStatus", "PRIVATE")).toLowerCase(Locale.ROOT), List.of());
					StubServer.json(exchange, 200, Map.of("playlistId", playlist.get("id")));
				}
				case "POST /youtubei/v1/playlist/delete" -> {
					if (YouTube.PLAYLISTS.remove(String.valueOf(body.get("playlistId"))) == null) {
						error(exchange, 404, "Requested entity was not found.", "NOT_FOUND");
					} else {
						StubServer.json(exchange, 200, Map.of("status", "STATUS_SUCCEEDED"));
					}
				}
				default -> error(exchange, 404, "Requested entity was not found.", "NOT_FOUND");
			}
		}
	}

	private boolean signedIn(HttpExchange exchange, String cookie) {
		if (cookie == null) {
			return false;
		}
		var sent = new HashMap<String, String>();
		for (var pair : cookie.split(";")) {
			var parts = pair.strip().split("=", 2);
			sent.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		var sapisid = sent.getOrDefault("__Secure-3PAPISID", sent.get("SAPISID"));
		var authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		var time = authorization.replaceFirst("^SAPISIDHASH (\\d+)_.*$", "$1");
		return cookies.entrySet().stream().allMatch(known -> known.getValue().equals(sent.get(known.getKey())))
				&& authorization.equals("SAPISIDHASH %s_%s".formatted(time, sha1("%s %s %s".formatted(time, sapisid, exchange.getRequestHeaders().getFirst("Origin")))));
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
		var shelf = Map.of("musicPlaylistShelfRenderer", Map.of("playlistId", playlist.get("id"), "contents", shelf(playlist, 0)));
		StubServer.json(exchange, 200, Map.of("contents", Map.of("twoColumnBrowseResultsRenderer", Map.of(
				"tabs", List.of(Map.of("tabRenderer", Map.of("content", Map.of("sectionListRenderer", Map.of("contents", List.of(header)))))),
				"secondaryContents", Map.of("sectionListRenderer", Map.of("contents", List.of(shelf)))))));
	}

	private void continuation(HttpExchange exchange, String token) throws IOException {
		String[] parts;
		try {
			parts = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(" ");
		} catch (IllegalArgumentException e) {
			parts = new String[0];
		}
		var playlist = parts.length == 2 ? YouTube.PLAYLISTS.get(parts[0]) : null;
		if (playlist == null || !parts[1].matches("\\d+")) {
			error(exchange, 400, "Request contains an invalid argument.", "INVALID_ARGUMENT");
			return;
		}
		StubServer.json(exchange, 200, Map.of("onResponseReceivedActions", List.of(Map.of("appendContinuationItemsAction",
				Map.of("continuationItems", shelf(playlist, Integer.parseInt(parts[1])))))));
	}

	/** A page of the playlist's items from offset, ended by a continuation when more follow. */
	private static List<Map<String, Object>> shelf(Map<String, Object> playlist, int offset) {
		var items = (List<Map<String, Object>>) playlist.get("items");
		var end = Math.min(items.size(), offset + PAGE);
		var contents = new ArrayList<Map<String, Object>>();
		items.subList(Math.min(offset, end), end).forEach(item -> contents.add(Map.of("musicResponsiveListItemRenderer", Map.of(
				"playlistItemData", Map.of("videoId", item.get("videoId"), "playlistSetVideoId", item.get("setVideoId"))))));
		if (end < items.size()) {
			var token = Base64.getUrlEncoder().encodeToString("%s %d".formatted(playlist.get("id"), end).getBytes(StandardCharsets.UTF_8));
			contents.add(Map.of("continuationItemRenderer", Map.of("continuationEndpoint", Map.of("continuationCommand", Map.of("token", token)))));
		}
		return contents;
	}

	private void edit(HttpExchange exchange, Map<String, Object> body) throws IOException {
		var playlist = YouTube.PLAYLISTS.get(String.valueOf(body.get("playlistId")));
		if (playlist == null) {
			error(exchange, 404, "Requested entity was not found.", "NOT_FOUND");
			return;
		}
		var items = new ArrayList<>((List<Map<String, Object>>) playlist.get("items"));
		var fields = new HashMap<String, Object>();
		for (var action : (List<Map<String, String>>) body.getOrDefault("actions", List.of())) {
			if (!apply(action, items, fields)) {
				StubServer.json(exchange, 200, Map.of("status", "STATUS_FAILED"));
				return;
			}
		}
		playlist.put("items", items);
		playlist.putAll(fields);
		// Only the status is answered, without the playlistEditResults that YouTube Music adds to
		// give the setVideoId of each added video.
		StubServer.json(exchange, 200, Map.of("status", "STATUS_SUCCEEDED"));
	}

	/** Does one edit action on the items or fields given; false when it cannot be done. */
	private static boolean apply(Map<String, String> action, List<Map<String, Object>> items, Map<String, Object> fields) {
		var entry = items.stream().filter(item -> item.get("setVideoId").equals(action.get("setVideoId"))).findFirst().orElse(null);
		switch (String.valueOf(action.get("action"))) {
			case "ACTION_ADD_VIDEO" -> {
				var videoId = action.get("addedVideoId");
				return YouTube.VIDEOS.containsKey(videoId) && !("DEDUPE_OPTION_CHECK".equals(action.get("dedupeOption"))
						&& items.stream().anyMatch(item -> item.get("videoId").equals(videoId)))
						&& items.add(YouTube.item(videoId, Instant.now().toString()));
			}
			case "ACTION_REMOVE_VIDEO" -> {
				return entry != null && entry.get("videoId").equals(action.get("removedVideoId")) && items.remove(entry);
			}
			case "ACTION_MOVE_VIDEO_BEFORE" -> {
				var successor = items.stream().filter(item -> item.get("setVideoId").equals(action.get("movedSetVideoIdSuccessor"))).findFirst();
				if (entry == null || action.containsKey("movedSetVideoIdSuccessor") && successor.isEmpty()) {
					return false;
				}
				items.remove(entry);
				items.add(successor.map(items::indexOf).orElse(items.size()), entry);
				return true;
			}
			case "ACTION_SET_PLAYLIST_NAME", "ACTION_SET_PLAYLIST_DESCRIPTION" -> {
				var name = action.get("action").equals("ACTION_SET_PLAYLIST_NAME");
				var value = action.get(name ? "playlistName" : "playlistDescription");
				if (value != null) {
					fields.put(name ? "title" : "description", value);
				}
				return value != null;
			}
			// Any other action, ACTION_SET_PLAYLIST_PRIVACY among them, fails the whole edit,
			// although YouTube Music accepts that one.
			default -> {
				return false;
			}
		}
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

	private static String sha1(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Google's JSON error: {"error": {"code", "message", "status"}}. */
	private static void error(HttpExchange exchange, int code, String message, String status) throws IOException {
		StubServer.json(exchange, code, Map.of("error", Map.of("code", code, "message", message, "status", status)));
	}
}
