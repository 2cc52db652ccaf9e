/*
 * Talks to YouTube Music's internal youtubei v1 endpoints for a browser session whose cookie
 * header the caller passes in on every call. Public methods build a JSON body and hand it to call,
 * which derives the Authorization, Cookie and X-Goog-AuthUser headers from the cookies and then
 * uses send. Send adds the client context, posts the request and turns HTTP failures into
 * exceptions. Playlist edits succeed only when the reply's status is STATUS_SUCCEEDED. Listing
 * follows continuation tokens across browse pages, parsing each with the recursive findShelf and
 * findContinuation searches, while the cover lookup and download skip the session headers.
 */
package com.talnonex.app.services.external;

import com.talnonex.domain.models.YouTubeMusicAccountModel;
import com.talnonex.domain.models.YouTubeMusicPlaylistItemModel;
import com.talnonex.infra.exceptions.GoogleApiException;
import com.talnonex.infra.exceptions.NetworkException;
import com.talnonex.infra.exceptions.YouTubeMusicSessionException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.HttpUtils;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.YouTubeMusicUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

/**
 * All fields are static constants, so an instance keeps no state between calls and each method
 * works only from the cookies and ids it is given.
 */
public class YouTubeMusicApiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(YouTubeMusicApiService.class);
    /**
     * Filled with YouTubeMusicUtils.ORIGIN and an endpoint; for example, endpoint playlist/create
     * yields ORIGIN followed by /youtubei/v1/playlist/create?alt=json.
     */
    private static final String API_URL = "%s/youtubei/v1/%s?alt=json";
    /**
     * JSON Pointer, read by account, to the active account header inside the account_menu reply.
     */
    private static final String ACCOUNT_HEADER = "/actions/0/openPopupAction/popup/multiPageMenuRenderer/header/activeAccountHeaderRenderer";
    /**
     * JSON Pointer to the items carried by continuation replies of a browse listing;
     * playlistItemsPage uses it only when the response holds no shelf.
     */
    private static final String CONTINUATION_ITEMS = "/onResponseReceivedActions/0/appendContinuationItemsAction/continuationItems";
    /**
     * JSON Pointer, read by playlistCover, to the thumbnail array in the header of a playlist
     * browse reply.
     */
    private static final String COVER_THUMBNAILS = "/contents/twoColumnBrowseResultsRenderer/tabs/0/tabRenderer/content/sectionListRenderer/contents/0/musicResponsiveHeaderRenderer/thumbnail/musicThumbnailRenderer/thumbnail/thumbnails";
    /**
     * Sent both on every API request and on cover downloads.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36";

    /**
     * Content type of every body that send posts.
     */
    private static final MediaType JSON = MediaType.get("application/json");

    /**
     * Upper bound on browse requests made by one listPlaylistItems call.
     */
    private static final int MAX_PAGES = 100;

    /**
     * Returns the name and handle of the account the cookies are signed into; a rejected session
     * from call surfaces as YouTubeMusicSessionException.
     */
    public YouTubeMusicAccountModel account(final String cookies) {
        LOGGER.info("Leyendo la cuenta de YouTube Music de la sesión guardada...");
        final long start = System.currentTimeMillis();

        // The at call never returns null; an absent path yields a missing node, which the next
        // check relies on.
        final JsonNode accountHeader = call(cookies, "account/account_menu", Map.of()).at(ACCOUNT_HEADER);
        // A missing header path is treated as an expired or absent session, not as a malformed
        // response.
        if (accountHeader.isMissingNode()) {
            throw new YouTubeMusicSessionException("no tienen la sesión iniciada en ninguna cuenta, probablemente caducaron");
        }

        // Either the name or the handle may be null if the header lacks that runs array.
        final YouTubeMusicAccountModel account = new YouTubeMusicAccountModel(text(accountHeader, "/accountName"), text(accountHeader, "/channelHandle"));

        LOGGER.info("La sesión de YouTube Music pertenece a <{}> {}", account.name(), AppUtils.elapsedTime(start));

        return account;
    }

    /**
     * All ids go in one edit_playlist request, one ACTION_ADD_VIDEO action each in list order, so
     * the batch succeeds or fails as a whole; an empty list still sends a request with no actions.
     */
    public void addPlaylistItems(final String cookies, final String playlistId, final List<String> videoIds) {
        LOGGER.info("Añadiendo <{}> videos a la playlist <{}> a través de YouTube Music...", videoIds.size(), playlistId);
        final long start = System.currentTimeMillis();

        // Map.of rejects null values, so a null videoId throws NullPointerException here before
        // any request is made.
        final Map<String, Object> body = Map.of("playlistId", YouTubeMusicUtils.playlistId(playlistId), "actions", videoIds.stream().map(videoId -> Map.of(
                "action", "ACTION_ADD_VIDEO",
                "addedVideoId", videoId,
                "dedupeOption", "DEDUPE_OPTION_CHECK")
        ).toList());

        // A reply with no status reads as an empty string and is reported as "sin estado".
        final String status = call(cookies, "browse/edit_playlist", body).path("status").asString("");
        if (!"STATUS_SUCCEEDED".equals(status)) {
            throw new GoogleApiException("YouTube Music no añadió %d videos a la playlist %s: %s".formatted(videoIds.size(), playlistId, status.isEmpty() ? "sin estado" : status));
        }

        LOGGER.info("<{}> videos añadidos a la playlist <{}> a través de YouTube Music {}", videoIds.size(), playlistId, AppUtils.elapsedTime(start));
    }

    /**
     * Sends one ACTION_REMOVE_VIDEO per item in a single request; each item needs both its videoId
     * and setVideoId, as listPlaylistItems provides them, because Map.of throws on a null.
     */
    public void removePlaylistItems(final String cookies, final String playlistId, final List<YouTubeMusicPlaylistItemModel> items) {
        final Map<String, Object> body = Map.of("playlistId", YouTubeMusicUtils.playlistId(playlistId), "actions", items.stream().map(item -> Map.of(
                "action", "ACTION_REMOVE_VIDEO",
                "removedVideoId", item.videoId(),
                "setVideoId", item.setVideoId())).toList());

        final String status = call(cookies, "browse/edit_playlist", body).path("status").asString("");
        if (!"STATUS_SUCCEEDED".equals(status)) {
            throw new GoogleApiException("YouTube Music no confirmó la eliminación de la playlist %s: %s".formatted(playlistId, status.isEmpty() ? "sin estado" : status));
        }
    }

    /**
     * Issues one ACTION_MOVE_VIDEO_BEFORE for item, naming the successor's setVideoId when one is
     * given; both entries are addressed by the setVideoId that listPlaylistItems supplies.
     */
    public void movePlaylistItem(final String cookies, final String playlistId, final YouTubeMusicPlaylistItemModel item, final YouTubeMusicPlaylistItemModel successor) {
        // A mutable map is used because the successor key is optional. When successor is null, the
        // action carries only the setVideoId.
        final Map<String, String> action = new HashMap<>(Map.of("action", "ACTION_MOVE_VIDEO_BEFORE", "setVideoId", item.setVideoId()));
        if (successor != null) {
            action.put("movedSetVideoIdSuccessor", successor.setVideoId());
        }

        final Map<String, Object> body = Map.of("playlistId", YouTubeMusicUtils.playlistId(playlistId), "actions", List.of(action));

        final String status = call(cookies, "browse/edit_playlist", body).path("status").asString("");
        if (!"STATUS_SUCCEEDED".equals(status)) {
            throw new GoogleApiException("YouTube Music no confirmó la nueva posición en la playlist %s: %s".formatted(playlistId, status.isEmpty() ? "sin estado" : status));
        }
    }

    /**
     * With both arguments null the actions list is empty, yet the request is still sent and its
     * status still checked.
     */
    public void updatePlaylist(final String cookies, final String playlistId, final String title, final String description) {
        // Only the fields passed as non-null are included, so a null title or description leaves
        // that property out of the request.
        final List<Map<String, String>> actions = new ArrayList<>();
        if (title != null) {
            actions.add(Map.of("action", "ACTION_SET_PLAYLIST_NAME", "playlistName", title));
        }
        if (description != null) {
            actions.add(Map.of("action", "ACTION_SET_PLAYLIST_DESCRIPTION", "playlistDescription", description));
        }

        final String status = call(cookies, "browse/edit_playlist", Map.of("playlistId", YouTubeMusicUtils.playlistId(playlistId), "actions", actions)).path("status").asString("");
        if (!"STATUS_SUCCEEDED".equals(status)) {
            throw new GoogleApiException("YouTube Music no confirmó el cambio de la playlist %s: %s".formatted(playlistId, status.isEmpty() ? "sin estado" : status));
        }
    }

    /**
     * Returns the new playlist's id; title, description and privacy must be non-null because
     * Map.of rejects null values.
     */
    public String createPlaylist(final String cookies, final String title, final String description, final String privacy) {
        // A blank or missing playlistId means the creation was not confirmed. The returned id goes
        // through the same YouTubeMusicUtils.playlistId call that is applied to incoming ids.
        final String id = call(cookies, "playlist/create", Map.of("title", title, "description", description, "privacyStatus", privacy)).path("playlistId").asString("");
        if (id.isBlank()) {
            throw new GoogleApiException("YouTube Music no confirmó la creación de la playlist %s".formatted(title));
        }

        return YouTubeMusicUtils.playlistId(id);
    }

    /**
     * Deletes the playlist in one request and requires STATUS_SUCCEEDED in the reply, like the
     * edit calls.
     */
    public void deletePlaylist(final String cookies, final String playlistId) {
        final String status = call(cookies, "playlist/delete", Map.of("playlistId", YouTubeMusicUtils.playlistId(playlistId))).path("status").asString("");
        if (!"STATUS_SUCCEEDED".equals(status)) {
            throw new GoogleApiException("YouTube Music no confirmó el borrado de la playlist %s: %s".formatted(playlistId, status.isEmpty() ? "sin estado" : status));
        }
    }

    /**
     * Returns every item with positions counted from 0 across all pages, in the order the pages
     * list them.
     */
    public List<YouTubeMusicPlaylistItemModel> listPlaylistItems(final String cookies, final String playlistId) {
        LOGGER.info("Obteniendo los ítems privados de la playlist <{}> de YouTube Music...", playlistId);
        final long start = System.currentTimeMillis();

        final List<YouTubeMusicPlaylistItemModel> items = new ArrayList<>();
        // Continuation tokens already followed during this listing, used to detect a loop.
        final Set<String> continuations = new HashSet<>();

        // The browse id is the normalized playlist id with a "VL" prefix. The same form is used by
        // playlistCover.
        Map<String, Object> body = Map.of("browseId", "VL%s".formatted(YouTubeMusicUtils.playlistId(playlistId)));
        // At most MAX_PAGES requests are made per listing. If the server still returns a
        // continuation on page 100, the loop ends and the method throws rather than returning a
        // partial list.
        for (int page = 1; page <= MAX_PAGES; page++) {
            // The items already collected are passed as the offset, so positions stay global
            // across pages. For example, if the first page yields 100 items, the second page
            // numbers its items from 100.
            final PlaylistItemsPage parsed = playlistItemsPage(call(cookies, "browse", body), items.size());

            items.addAll(parsed.items());

            LOGGER.info("Playlist <{}> de YouTube Music, página {} de ítems privados: {} entradas, {} en total", playlistId, page, parsed.items().size(), items.size());

            if (parsed.continuation() == null) {
                LOGGER.info("Ítems privados de la playlist <{}> de YouTube Music cargados: {} entradas {}", playlistId, items.size(), AppUtils.elapsedTime(start));

                // The list returned is the mutable ArrayList built here.
                return items;
            }

            // A continuation token that was already seen would fetch the same page again and never
            // terminate, so a repeat is treated as an error before the next request.
            if (!continuations.add(parsed.continuation())) {
                throw new GoogleApiException("YouTube Music repitió la continuación de la playlist %s".formatted(playlistId));
            }
            // Later pages send only the continuation token. The browseId is not repeated, and send
            // adds the client context to every body.
            body = Map.of("continuation", parsed.continuation());
        }

        throw new GoogleApiException("La playlist %s de YouTube Music siguió paginando pasadas %d páginas".formatted(playlistId, MAX_PAGES));
    }

    /**
     * Returns the URL of the widest header thumbnail of the playlist, which downloadCover can then
     * fetch.
     */
    public String playlistCover(final String playlistId) {
        final Map<String, Object> body = Map.of("browseId", "VL%s".formatted(YouTubeMusicUtils.playlistId(playlistId)));

        // The cover is read without the session, since no Cookie or Authorization header is added
        // to the bare builder.
        final JsonNode thumbnails = send("browse", body, new Request.Builder()).at(COVER_THUMBNAILS);
        if (!thumbnails.isArray() || thumbnails.isEmpty()) {
            throw new GoogleApiException("YouTube Music respondió la playlist %s sin la imagen de su cabecera".formatted(playlistId));
        }

        // The widest thumbnail is chosen. A missing width counts as 0, and on a tie the earlier
        // entry is kept.
        JsonNode largest = thumbnails.get(0);
        // The loop starts at index 0 again; comparing the first entry with itself changes nothing.
        // For example, widths 60, 226 and 226 select the second entry.
        for (final JsonNode thumbnail : thumbnails) {
            if (thumbnail.path("width").asInt(0) > largest.path("width").asInt(0)) {
                largest = thumbnail;
            }
        }

        // A thumbnail with no url reads as an empty string and is rejected below.
        final String url = largest.path("url").asString("");
        if (url.isBlank()) {
            throw new GoogleApiException("YouTube Music respondió la imagen de la playlist %s sin su URL".formatted(playlistId));
        }

        return url;
    }

    /**
     * Fetches the image bytes with a plain GET that carries only the User-Agent header, without
     * any session cookies.
     */
    public byte[] downloadCover(final String url) {
        final Request request = new Request.Builder().url(url).header("User-Agent", USER_AGENT).get().build();

        // The try-with-resources closes the response on every path, including the throws inside
        // the block.
        try (final Response response = HttpUtils.client().newCall(request).execute()) {
            final String type = response.header("Content-Type", "");
            // A missing Content-Type defaults to an empty string, so a response without one is
            // rejected along with non-image responses.
            if (response.code() != 200 || !type.startsWith("image/")) {
                throw new GoogleApiException("YouTube respondió %d con %s a la portada %s".formatted(response.code(), type, url));
            }

            final byte[] image = response.body().bytes();
            // A 200 image reply with no bytes is rejected, so callers never receive an empty
            // array.
            if (image.length == 0) {
                throw new GoogleApiException("YouTube respondió vacía la portada %s".formatted(url));
            }

            return image;
        } catch (final IOException e) {
            LOGGER.error("No se pudo descargar la portada <{}>", url, e);

            throw new NetworkException("No se pudo descargar la portada %s".formatted(url), e);
        }
    }

    /**
     * Adds the session headers derived from the cookie string and delegates to send; every public
     * method except playlistCover and downloadCover goes through here.
     */
    private JsonNode call(final String cookies, final String endpoint, final Map<String, Object> body) {
        final Map<String, String> credentials = YouTubeMusicUtils.cookies(cookies);
        final String sapisid = YouTubeMusicUtils.sapisid(credentials);
        // Without either cookie, no Authorization header can be built, so this fails before any
        // request is sent.
        if (sapisid == null) {
            throw new YouTubeMusicSessionException("las cookies no contienen ni __Secure-3PAPISID ni SAPISID");
        }

        // The Authorization value is built from the SAPISID and the current Unix time in seconds.
        // For example, 1700000000123 ms becomes 1700000000.
        final Request.Builder builder = new Request.Builder()
                .header("Authorization", YouTubeMusicUtils.authorization(sapisid, System.currentTimeMillis() / 1000))
                .header("Cookie", cookies).header("X-Goog-AuthUser", "0");

        return send(endpoint, body, builder);
    }

    /**
     * Posts body to the endpoint with whatever headers builder already has and returns the parsed
     * reply, throwing YouTubeMusicSessionException on 401 or 403, GoogleApiException on any other
     * non-200 code and NetworkException on I/O failure.
     */
    private JsonNode send(final String endpoint, final Map<String, Object> body, final Request.Builder builder) {
        // The body is copied because callers pass immutable Map.of maps, where put would throw.
        // Any "context" key supplied by a caller is replaced.
        final Map<String, Object> requestBody = new HashMap<>(body);
        // Every request declares the WEB_REMIX client at YouTubeMusicUtils.clientVersion with
        // English as the language, plus an empty user object.
        requestBody.put("context", Map.of("client", Map.of("clientName", "WEB_REMIX", "clientVersion", YouTubeMusicUtils.clientVersion(), "hl", "en"), "user", Map.of()));

        // Origin and X-Origin both carry YouTubeMusicUtils.ORIGIN, the same host the URL targets.
        final Request request = builder.url(API_URL.formatted(YouTubeMusicUtils.ORIGIN, endpoint))
                .header("Origin", YouTubeMusicUtils.ORIGIN).header("X-Origin", YouTubeMusicUtils.ORIGIN)
                .header("User-Agent", USER_AGENT).post(RequestBody.create(JsonUtils.encode(requestBody), JSON))
                .build();

        try (final Response response = HttpUtils.client().newCall(request).execute()) {
            // The body is read before the status check so that error messages carry the server's
            // reply. Only 401 and 403 are reported as a session problem.
            final String responseBody = response.body().string();
            if (response.code() == 401 || response.code() == 403) {
                throw new YouTubeMusicSessionException("estado %d: %s".formatted(response.code(), responseBody));
            }
            // Any other code, including 2xx codes such as 204, counts as an API failure.
            if (response.code() != 200) {
                throw new GoogleApiException("YouTube Music respondió %d a %s: %s".formatted(response.code(), endpoint, responseBody));
            }

            return JsonUtils.decode(responseBody, JsonNode.class);
        } catch (final IOException e) {
            LOGGER.error("No se pudo llamar a <{}> de YouTube Music", endpoint, e);
            throw new NetworkException("No se pudo llamar a %s de YouTube Music".formatted(endpoint), e);
        }
    }

    /**
     * This concatenates every run's text in order, and a run without text adds nothing. It returns
     * null, not an empty string, when there is no runs array.
     */
    private String text(final JsonNode owner, final String pointer) {
        // For example, pointer /accountName reads the node /accountName/runs.
        final JsonNode runs = owner.at("%s/runs".formatted(pointer));
        if (!runs.isArray()) {
            return null;
        }

        final StringBuilder text = new StringBuilder();
        // For example, runs [{text: ab}, {text: cd}, {}] produce abcd.
        runs.forEach(run -> text.append(run.path("text").asString("")));

        return text.toString();
    }

    /**
     * Parses one browse reply into its items and next continuation token; offset is the number of
     * items already collected, so positions continue from the previous page.
     */
    private PlaylistItemsPage playlistItemsPage(final JsonNode response, final int offset) {
        final JsonNode shelf = findShelf(response);
        // Read whether or not a shelf was found, but only used when findShelf returns null.
        final JsonNode appendedItems = response.at(CONTINUATION_ITEMS);
        if (shelf == null && !appendedItems.isArray()) { // Si no es ni una página ni su continuación, la respuesta no sirve.
            throw new GoogleApiException("YouTube Music respondió sin un estante de playlist");
        }

        final List<YouTubeMusicPlaylistItemModel> items = new ArrayList<>();
        // A shelf found anywhere in the response takes precedence over the appended continuation
        // items.
        final JsonNode contents = shelf == null ? appendedItems : shelf.path("contents");
        // If the shelf has no contents array, the page adds no items, though a continuation is
        // still looked for in the shelf's continuations node.
        if (contents.isArray()) {
            for (final JsonNode entry : contents) {
                final JsonNode renderer = entry.path("musicResponsiveListItemRenderer");
                // Entries without this renderer are ignored here. They are still searched for a
                // continuation token when the shelf has none of its own.
                if (renderer.isMissingNode()) {
                    continue;
                }

                final JsonNode data = renderer.path("playlistItemData");
                final String videoId = data.path("videoId").asString("");
                final String setVideoId = data.path("playlistSetVideoId").asString("");
                // Both identifiers are required because the removal actions send the videoId and
                // the setVideoId, and moves address items by their setVideoId. An item missing
                // either one fails the whole page instead of being dropped.
                if (videoId.isBlank() || setVideoId.isBlank()) {
                    throw new GoogleApiException("YouTube Music respondió con un ítem de playlist sin su identidad de mutación");
                }

                // The position is the offset plus the index among the accepted entries. Skipped
                // entries do not consume a position.
                items.add(new YouTubeMusicPlaylistItemModel(videoId, setVideoId, offset + items.size()));
            }
        }

        // The shelf's own "continuations" node is checked before the item list. On continuation
        // pages there is no shelf, so only the appended items are searched.
        return new PlaylistItemsPage(items, findContinuation(shelf == null ? null : shelf.path("continuations"), contents));
    }

    /**
     * This is a depth-first search, and the first match wins. At each node, the playlist renderer
     * is checked before its continuation variant. Iterating a JsonNode visits object values and
     * array elements, and scalars have no children.
     */
    private JsonNode findShelf(final JsonNode node) {
        // A missing node has no keys and no children, so it ends this branch of the search.
        if (node == null || node.isMissingNode()) {
            return null;
        }

        final JsonNode shelf = node.path("musicPlaylistShelfRenderer");
        if (!shelf.isMissingNode()) {
            return shelf;
        }

        final JsonNode continuation = node.path("musicPlaylistShelfContinuation");
        if (!continuation.isMissingNode()) {
            return continuation;
        }

        for (final JsonNode child : node) {
            final JsonNode found = findShelf(child);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Checks the shelf's continuations node first, then the item list; for example, with no shelf
     * the first call receives null, returns null, and contents alone is searched.
     */
    private String findContinuation(final JsonNode continuations, final JsonNode contents) {
        final String token = findContinuation(continuations);
        if (token != null) {
            return token;
        }

        return findContinuation(contents);
    }

    /**
     * The nextContinuationData form is tried before the continuationCommand form. Blank tokens
     * count as absent, so the search moves on to the children.
     */
    private String findContinuation(final JsonNode node) {
        // Null arrives from the two-argument overload when the page has no shelf.
        if (node == null || node.isMissingNode()) {
            return null;
        }

        final String data = node.path("nextContinuationData").path("continuation").asString("");
        if (!data.isBlank()) {
            return data;
        }

        final String command = node.path("continuationCommand").path("token").asString("");
        if (!command.isBlank()) {
            return command;
        }

        // The search descends into item entries too, so a token nested inside any entry is found
        // in document order.
        for (final JsonNode child : node) {
            final String found = findContinuation(child);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * The continuation is null on the last page, and the items already carry their global
     * positions.
     */
    private record PlaylistItemsPage(List<YouTubeMusicPlaylistItemModel> items, String continuation) {}
}
