/*
 * Wraps the YouTube Data API v3 endpoints for playlists, playlist items and videos, turning JSON
 * replies into the app's playlist and item models while keeping a running count of daily quota
 * units in a repository. Each remote call builds a bearer-token request and charges its cost
 * through spend before executing. It then checks the status code, throwing
 * GoogleForbiddenException for 403, GoogleApiException for other unexpected codes, and
 * NetworkException for IOExceptions. Listing methods follow nextPageToken up to a page cap, and
 * item listing makes a second videos call per page to fill in duration and availability. The quota
 * count lives in the repository as a per-day usage record; quota and spend synchronize on the
 * instance.
 */
package com.talnonex.app.services.external;

import com.talnonex.app.repositories.YouTubeRepository;
import com.talnonex.domain.dtos.PlaylistDto;
import com.talnonex.domain.dtos.PlaylistItemDto;
import com.talnonex.domain.dtos.PlaylistItemListDto;
import com.talnonex.domain.dtos.PlaylistItemSnippetDto;
import com.talnonex.domain.dtos.PlaylistListDto;
import com.talnonex.domain.dtos.PlaylistSnippetDto;
import com.talnonex.domain.dtos.VideoDto;
import com.talnonex.domain.dtos.VideoListDto;
import com.talnonex.domain.enums.PlaylistPrivacyEnum;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.PlaylistModel;
import com.talnonex.domain.models.YouTubeQuotaModel;
import com.talnonex.domain.models.YouTubeQuotaUsageModel;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.GoogleApiException;
import com.talnonex.infra.exceptions.GoogleForbiddenException;
import com.talnonex.infra.exceptions.NetworkException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.HttpUtils;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.PlaylistUtils;
import com.talnonex.utils.YouTubeUtils;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YouTubeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(YouTubeService.class);
    private static final String PLAYLISTS_URL = "https://www.googleapis.com/youtube/v3/playlists";
    private static final String PLAYLIST_ITEMS_URL = "https://www.googleapis.com/youtube/v3/playlistItems";
    private static final String VIDEOS_URL = "https://www.googleapis.com/youtube/v3/videos";
    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * Page size sent as a query parameter; because item pages are requested at this size,
     * requestVideos receives only as many ids as one page holds.
     */
    private static final String MAX_RESULTS = "50";

    /**
     * Hard cap on followed page tokens: at 50 entries per page, listings stop after about 100 × 50
     * = 5000 entries.
     */
    private static final int MAX_PAGES = 100;

    private final YouTubeRepository repository;

    public YouTubeService(YouTubeRepository repository) {
        this.repository = repository;
    }

    /**
     * Synchronized like spend, so the read cannot interleave with spend's read-modify-write.
     * Remaining is clamped at zero: if used exceeds DAILY_QUOTA by 50, remaining reports 0 rather
     * than -50.
     */
    public synchronized YouTubeQuotaModel quota() {
        var day = YouTubeUtils.quotaDay();
        var used = usedUnits(day);

        return new YouTubeQuotaModel(used, YouTubeUtils.DAILY_QUOTA, Math.max(0, YouTubeUtils.DAILY_QUOTA - used), YouTubeUtils.quotaResetsAt(day));
    }

    /**
     * Lists the authenticated user's own playlists (mine=true), one READ_COST per page,
     * accumulating the mapped models across pages.
     */
    public List<PlaylistModel> listPlaylists(String accessToken) {
        LOGGER.info("Obteniendo las playlists de YouTube...");

        var start = System.currentTimeMillis();
        List<PlaylistModel> playlists = new ArrayList<>();
        String pageToken = null;

        for (int page = 1; page <= MAX_PAGES; page++) {
            var response = requestPlaylistsPage(accessToken, pageToken);

            // mapPlaylist throws BusinessException for an entry without a snippet, which aborts
            // the whole listing rather than skipping that entry.
            for (var item : response.items()) playlists.add(mapPlaylist(item));

            LOGGER.info("Playlists de YouTube, página {}: {} entradas, {} en total", page, response.items().size(),
                    playlists.size());

            pageToken = response.nextPageToken();

            // A null or blank token means the last page. For example, 120 playlists arrive as
            // pages of 50, 50 and 20, and the third page carries no token, so the method returns
            // after three requests.
            if (pageToken == null || pageToken.isBlank()) {
                LOGGER.info("Playlists de YouTube cargadas: {} entradas {}", playlists.size(), AppUtils.elapsedTime(start));

                return playlists;
            }
        }

        // Reached only when each of the MAX_PAGES pages returned another token; the partial list
        // is returned instead of throwing.
        LOGGER.warn("Las playlists de YouTube siguieron paginando pasadas {} páginas, la lista se corta en {} entradas {}",
                MAX_PAGES, playlists.size(), AppUtils.elapsedTime(start));

        return playlists;
    }

    /**
     * Fetches one playlist by id through the list endpoint; an empty result becomes a
     * BusinessException in checkGetPlaylistResponse.
     */
    public PlaylistModel getPlaylist(String accessToken, String id) {
        LOGGER.info("Obteniendo la playlist <{}> de YouTube...", id);

        var start = System.currentTimeMillis();

        var url = HttpUrl.get(PLAYLISTS_URL).newBuilder().addQueryParameter("part", "snippet,status,contentDetails")
                .addQueryParameter("id", id).build();

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken)).get()
                .build();

        // Units are recorded before the call, so they stay charged even when the request then
        // fails on the network or with an error status.
        spend(YouTubeUtils.READ_COST);

        // try-with-resources closes the response in every path; only IOException is translated
        // into NetworkException here.
        try (var response = HttpUtils.client().newCall(request).execute()) {
            var playlist = checkGetPlaylistResponse(id, response);

            LOGGER.info("Playlist <{}> de YouTube obtenida {}", id, AppUtils.elapsedTime(start));

            return playlist;
        } catch (IOException e) {
            LOGGER.error("No se pudo obtener la playlist <{}> de YouTube {}", id, AppUtils.elapsedTime(start), e);

            throw new NetworkException("No se pudo obtener la playlist %s de YouTube".formatted(id), e);
        }
    }

    /**
     * Map.of rejects null values, so a null title or description, or a null privacy through
     * privacy.id(), fails with NullPointerException before any request or quota charge.
     */
    public PlaylistModel insertPlaylist(String accessToken, String title, String description,
            PlaylistPrivacyEnum privacy) {
        LOGGER.info("Creando la playlist <{}> de YouTube...", title);

        var start = System.currentTimeMillis();

        var url = HttpUrl.get(PLAYLISTS_URL).newBuilder().addQueryParameter("part", "snippet,status").build();
        var json = Map.of("snippet", Map.of("title", title, "description", description), "status",
                Map.of("privacyStatus", privacy.id()));

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken))
                .post(RequestBody.create(JsonUtils.encode(json), JSON)).build();

        spend(YouTubeUtils.WRITE_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            // The returned model is built from the created playlist in the response body, so its
            // id is the one YouTube assigned.
            var playlist = checkInsertPlaylistResponse(response);

            LOGGER.info("Playlist <{}> de YouTube creada {}", playlist.id(), AppUtils.elapsedTime(start));

            return playlist;
        } catch (IOException e) {
            LOGGER.error("No se pudo crear la playlist <{}> de YouTube {}", title, AppUtils.elapsedTime(start), e);

            throw new NetworkException("No se pudo crear la playlist %s de YouTube".formatted(title), e);
        }
    }

    /**
     * Sends only part=snippet with id, title and description; only status 200 counts as success.
     */
    public void updatePlaylistSnippet(String accessToken, String id, String title, String description) {
        LOGGER.info("Actualizando la playlist <{}> de YouTube...", id);

        var start = System.currentTimeMillis();

        var url = HttpUrl.get(PLAYLISTS_URL).newBuilder().addQueryParameter("part", "snippet").build();
        var json = Map.of("id", id, "snippet", Map.of("title", title, "description", description));

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken))
                .put(RequestBody.create(JsonUtils.encode(json), JSON)).build();

        spend(YouTubeUtils.WRITE_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            // The body is read only on failure, to carry YouTube's error text into the exception.
            if (response.code() != 200) throw failure(response.code(), response.body().string());

            LOGGER.info("Playlist <{}> de YouTube actualizada {}", id, AppUtils.elapsedTime(start));
        } catch (IOException e) {
            LOGGER.error("No se pudo actualizar la playlist <{}> de YouTube {}", id, AppUtils.elapsedTime(start), e);

            throw new NetworkException("No se pudo actualizar la playlist %s de YouTube".formatted(id), e);
        }
    }

    /**
     * Success is strictly 204; any other code, including 200, is raised through failure.
     */
    public void deletePlaylist(String accessToken, String id) {
        LOGGER.info("Borrando la playlist <{}> de YouTube...", id);

        var start = System.currentTimeMillis();

        var url = HttpUrl.get(PLAYLISTS_URL).newBuilder().addQueryParameter("id", id).build();

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken))
                .delete().build();

        spend(YouTubeUtils.WRITE_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            if (response.code() != 204) throw failure(response.code(), response.body().string());

            LOGGER.info("Playlist <{}> de YouTube borrada {}", id, AppUtils.elapsedTime(start));
        } catch (IOException e) {
            LOGGER.error("No se pudo borrar la playlist <{}> de YouTube {}", id, AppUtils.elapsedTime(start), e);

            throw new NetworkException("No se pudo borrar la playlist %s de YouTube".formatted(id), e);
        }
    }

    /**
     * Each page costs one READ_COST for the items plus one more for the videos lookup when the
     * page has any video ids. Items whose video is not in the lookup map get a null video, which
     * gives duration 0.
     */
    public List<PlaylistItemModel> listPlaylistItems(String accessToken, String playlistId) {
        LOGGER.info("Obteniendo los ítems de la playlist <{}> de YouTube...", playlistId);

        var start = System.currentTimeMillis();

        List<PlaylistItemModel> items = new ArrayList<>();
        String pageToken = null;

        for (int page = 1; page <= MAX_PAGES; page++) {
            var response = requestPlaylistItemsPage(accessToken, playlistId, pageToken);
            var videos = requestVideos(accessToken, response.items());

            // videos.get with a null id (an item without resourceId) returns null from HashMap
            // rather than failing.
            for (var item : response.items()) items.add(mapPlaylistItem(item, videos.get(videoId(item))));

            LOGGER.info("Playlist <{}> de YouTube, página {} de ítems: {} entradas, {} en total", playlistId, page,
                    response.items().size(), items.size());

            pageToken = response.nextPageToken();

            if (pageToken == null || pageToken.isBlank()) {
                LOGGER.info("Ítems de la playlist <{}> de YouTube cargados: {} entradas {}", playlistId, items.size(),
                        AppUtils.elapsedTime(start));

                return items;
            }
        }

        LOGGER.warn("Los ítems de la playlist <{}> de YouTube siguieron paginando pasadas {} páginas, la lista se corta en {} entradas {}",
                playlistId, MAX_PAGES, items.size(), AppUtils.elapsedTime(start));

        return items;
    }

    /**
     * Adds a video to a playlist, then enriches the created item with a videos lookup, so one call
     * costs WRITE_COST plus READ_COST.
     */
    public PlaylistItemModel insertPlaylistItem(String accessToken, String playlistId, String videoId) {
        LOGGER.info("Añadiendo el video <{}> a la playlist <{}> de YouTube...", videoId, playlistId);

        var start = System.currentTimeMillis();

        var url = HttpUrl.get(PLAYLIST_ITEMS_URL).newBuilder().addQueryParameter("part", "snippet,contentDetails")
                .build();
        var json = Map.of("snippet", Map.of("playlistId", playlistId, "resourceId",
                Map.of("kind", "youtube#video", "videoId", videoId)));

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken))
                .post(RequestBody.create(JsonUtils.encode(json), JSON)).build();

        spend(YouTubeUtils.WRITE_COST);

        // Assigned inside the try; the catch always throws, so item is definitely set when
        // execution reaches the final return.
        PlaylistItemDto item;

        try (var response = HttpUtils.client().newCall(request).execute()) {
            var body = response.body().string();

            if (response.code() != 200) throw failure(response.code(), body);

            item = JsonUtils.decode(body, PlaylistItemDto.class);

            LOGGER.info("Video <{}> añadido a la playlist <{}> de YouTube {}", videoId, playlistId,
                    AppUtils.elapsedTime(start));
        } catch (IOException e) {
            LOGGER.error("No se pudo añadir el video <{}> a la playlist <{}> de YouTube {}", videoId, playlistId,
                    AppUtils.elapsedTime(start), e);

            throw new NetworkException(
                    "No se pudo añadir el video %s a la playlist %s de YouTube".formatted(videoId, playlistId), e);
        }

        // The videos request runs after the insert response is closed, and its own failure
        // surfaces as NetworkException or a Google exception even though the item was already
        // added.
        return mapPlaylistItem(item, requestVideos(accessToken, List.of(item)).get(videoId(item)));
    }

    /**
     * PUT with part=snippet, resending playlistId and resourceId together with the new position. A
     * null item.videoId() would make Map.of throw before the request.
     */
    public void movePlaylistItem(String accessToken, String playlistId, PlaylistItemModel item, int position) {
        LOGGER.info("Moviendo el ítem <{}> de la playlist <{}> de YouTube a la posición {}...", item.id(), playlistId,
                position);

        var start = System.currentTimeMillis();

        var url = HttpUrl.get(PLAYLIST_ITEMS_URL).newBuilder().addQueryParameter("part", "snippet").build();
        var json = Map.of("id", item.id(), "snippet", Map.of("playlistId", playlistId, "position", position,
                "resourceId", Map.of("kind", "youtube#video", "videoId", item.videoId())));

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken))
                .put(RequestBody.create(JsonUtils.encode(json), JSON)).build();

        spend(YouTubeUtils.WRITE_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            if (response.code() != 200) throw failure(response.code(), response.body().string());

            LOGGER.info("Ítem <{}> de la playlist <{}> de YouTube movido {}", item.id(), playlistId,
                    AppUtils.elapsedTime(start));
        } catch (IOException e) {
            LOGGER.error("No se pudo mover el ítem <{}> de la playlist <{}> de YouTube {}", item.id(), playlistId,
                    AppUtils.elapsedTime(start), e);

            throw new NetworkException(
                    "No se pudo mover el ítem %s de la playlist %s de YouTube".formatted(item.id(), playlistId), e);
        }
    }

    /**
     * Deletes by playlist item id, not by video id; success is strictly 204.
     */
    public void deletePlaylistItem(String accessToken, String id) {
        LOGGER.info("Borrando el ítem <{}> de la playlist de YouTube...", id);

        var start = System.currentTimeMillis();

        var url = HttpUrl.get(PLAYLIST_ITEMS_URL).newBuilder().addQueryParameter("id", id).build();

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken))
                .delete().build();

        spend(YouTubeUtils.WRITE_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            if (response.code() != 204) throw failure(response.code(), response.body().string());

            LOGGER.info("Ítem <{}> de la playlist de YouTube borrado {}", id, AppUtils.elapsedTime(start));
        } catch (IOException e) {
            LOGGER.error("No se pudo borrar el ítem <{}> de la playlist de YouTube {}", id, AppUtils.elapsedTime(start), e);

            throw new NetworkException("No se pudo borrar el ítem %s de la playlist de YouTube".formatted(id), e);
        }
    }

    /**
     * One page of the user's playlists; pageToken is null only for the first page, so that request
     * omits the parameter.
     */
    private PlaylistListDto requestPlaylistsPage(String accessToken, String pageToken) {
        var url = HttpUrl.get(PLAYLISTS_URL).newBuilder().addQueryParameter("part", "snippet,status,contentDetails")
                .addQueryParameter("mine", "true").addQueryParameter("maxResults", MAX_RESULTS);

        if (pageToken != null) url.addQueryParameter("pageToken", pageToken);

        var request = new Request.Builder().url(url.build()).header("Authorization", "Bearer %s".formatted(accessToken))
                .get().build();

        spend(YouTubeUtils.READ_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            var body = response.body().string();

            if (response.code() != 200) throw failure(response.code(), body);

            return JsonUtils.decode(body, PlaylistListDto.class);
        } catch (IOException e) {
            LOGGER.error("No se pudo obtener una página de playlists de YouTube", e);

            throw new NetworkException("No se pudo obtener una página de playlists de YouTube", e);
        }
    }

    /**
     * Same paging pattern as requestPlaylistsPage, scoped to one playlist through the playlistId
     * parameter.
     */
    private PlaylistItemListDto requestPlaylistItemsPage(String accessToken, String playlistId, String pageToken) {
        var url = HttpUrl.get(PLAYLIST_ITEMS_URL).newBuilder()
                .addQueryParameter("part", "snippet,status,contentDetails").addQueryParameter("playlistId", playlistId)
                .addQueryParameter("maxResults", MAX_RESULTS);

        if (pageToken != null) url.addQueryParameter("pageToken", pageToken);

        var request = new Request.Builder().url(url.build()).header("Authorization", "Bearer %s".formatted(accessToken))
                .get().build();

        spend(YouTubeUtils.READ_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            var body = response.body().string();

            if (response.code() != 200) throw failure(response.code(), body);

            return JsonUtils.decode(body, PlaylistItemListDto.class);
        } catch (IOException e) {
            LOGGER.error("No se pudo obtener una página de ítems de la playlist <{}> de YouTube", playlistId, e);

            throw new NetworkException(
                    "No se pudo obtener una página de ítems de la playlist %s de YouTube".formatted(playlistId), e);
        }
    }

    /**
     * Batches the page's video ids into a single comma-joined request. For example, items with ids
     * a, a, null and b produce the query a,b. With no usable ids it returns an empty map without a
     * request or quota charge.
     */
    private Map<String, VideoDto> requestVideos(String accessToken, List<PlaylistItemDto> items) {
        var ids = items.stream().map(this::videoId).filter(id -> id != null && !id.isBlank()).distinct().toList();
        Map<String, VideoDto> videos = new HashMap<>();

        if (ids.isEmpty()) return videos;

        var url = HttpUrl.get(VIDEOS_URL).newBuilder().addQueryParameter("part", "status,contentDetails")
                .addQueryParameter("id", String.join(",", ids)).addQueryParameter("maxResults", MAX_RESULTS).build();

        var request = new Request.Builder().url(url).header("Authorization", "Bearer %s".formatted(accessToken)).get()
                .build();

        spend(YouTubeUtils.READ_COST);

        try (var response = HttpUtils.client().newCall(request).execute()) {
            var body = response.body().string();

            if (response.code() != 200) throw failure(response.code(), body);

            var dto = JsonUtils.decode(body, VideoListDto.class);

            // Keyed by video id, so callers match items to videos through videoId; ids absent from
            // the reply are simply missing from the map.
            for (var video : dto.items()) videos.put(video.id(), video);

            return videos;
        } catch (IOException e) {
            LOGGER.error("No se pudieron obtener {} videos de YouTube", ids.size(), e);

            throw new NetworkException("No se pudieron obtener %d videos de YouTube".formatted(ids.size()), e);
        }
    }

    /**
     * Read-modify-write of the day's total, synchronized so that two concurrent spends cannot both
     * read the same total and lose one increment. If the stored record belongs to another day,
     * usedUnits yields 0 and the new day starts at units: a record of 300 from yesterday plus a
     * spend of 1 today saves today's total as 1.
     */
    private synchronized void spend(int units) {
        var day = YouTubeUtils.quotaDay();

        repository.saveQuota(new YouTubeQuotaUsageModel(day.toString(), usedUnits(day) + units));
    }

    /**
     * Compares by LocalDate.toString (ISO yyyy-MM-dd), the same form spend stores. No record, or a
     * record for a different day, counts as 0.
     */
    private int usedUnits(LocalDate day) {
        return repository.readQuota().filter(usage -> usage.day().equals(day.toString()))
                .map(YouTubeQuotaUsageModel::units).orElse(0);
    }

    /**
     * Returned, not thrown, so callers write throw failure(...). Only 403 maps to
     * GoogleForbiddenException; every other code maps to GoogleApiException with the raw response
     * body.
     */
    private BusinessException failure(int code, String body) {
        return code == 403 ? new GoogleForbiddenException(body) : new GoogleApiException(body);
    }

    private PlaylistModel checkGetPlaylistResponse(String id, Response response) throws IOException {
        var body = response.body().string();

        if (response.code() != 200) throw failure(response.code(), body);

        // The lookup by id goes through the list endpoint, so the reply is a list even for a
        // single playlist.
        var dto = JsonUtils.decode(body, PlaylistListDto.class);

        // An empty list is the only not-found signal here, since the status was already 200;
        // otherwise the first entry is used.
        if (dto.items().isEmpty()) throw new BusinessException("La playlist <%s> no existe".formatted(id));

        return mapPlaylist(dto.items().getFirst());
    }

    private PlaylistModel checkInsertPlaylistResponse(Response response) throws IOException {
        var body = response.body().string();

        // Insert success is exactly 200, and the body is a single playlist rather than a list.
        if (response.code() != 200) throw failure(response.code(), body);

        var dto = JsonUtils.decode(body, PlaylistDto.class);

        return mapPlaylist(dto);
    }

    /**
     * Null-safe walk down item, snippet and resourceId; returns null when any level is missing,
     * which requestVideos filters out.
     */
    private String videoId(PlaylistItemDto item) {
        return item == null || item.snippet() == null || item.snippet().resourceId() == null ? null
                : item.snippet().resourceId().videoId();
    }

    /**
     * A snippet is required. A missing status gives a null privacy and a missing contentDetails
     * gives an item count of 0. The kind is derived from title and description, and the last field
     * is stamped with the current time at mapping.
     */
    private PlaylistModel mapPlaylist(PlaylistDto item) {
        if (item == null || item.snippet() == null) throw new BusinessException("YouTube devolvió una playlist inválida");

        var snippet = item.snippet();

        return new PlaylistModel(item.id(), snippet.title(), snippet.description(),
                PlaylistUtils.kind(snippet.title(), snippet.description()), YouTubeUtils.thumbnail(snippet.thumbnails()),
                item.status() != null ? item.status().privacyStatus() : null,
                item.contentDetails() != null ? item.contentDetails().itemCount() : 0,
                YouTubeUtils.timestamp(snippet.publishedAt()), System.currentTimeMillis());
    }

    /**
     * Returns null both when the field is absent and when the converted timestamp is 0, so a zero
     * value never reaches the model as a real date.
     */
    private Long videoPublishedAt(PlaylistItemDto item) {
        if (item.contentDetails() == null || item.contentDetails().videoPublishedAt() == null) return null;

        var timestamp = YouTubeUtils.timestamp(item.contentDetails().videoPublishedAt());

        return timestamp == 0 ? null : timestamp;
    }

    /**
     * Requires a snippet like mapPlaylist. video may be null, in which case duration is 0 and
     * availability is computed from privacy and a null video.
     */
    private PlaylistItemModel mapPlaylistItem(PlaylistItemDto item, VideoDto video) {
        if (item == null || item.snippet() == null)
            throw new BusinessException("YouTube devolvió un ítem de playlist inválido");

        var snippet = item.snippet();
        // Defaults to an empty string, so itemType and the model always get a non-null channel
        // title.
        var channelTitle = snippet.videoOwnerChannelTitle() != null ? snippet.videoOwnerChannelTitle() : "";
        // A missing status gives a null privacy, which is passed to availability as is.
        var privacy = item.status() != null ? item.status().privacyStatus() : null;

        return new PlaylistItemModel(item.id(), videoId(item), snippet.title(),
                YouTubeUtils.thumbnail(snippet.thumbnails()), snippet.position(),
                YouTubeUtils.itemType(channelTitle, snippet.description()), channelTitle,
                video != null && video.contentDetails() != null
                        ? YouTubeUtils.duration(video.contentDetails().duration())
                        : 0,
                YouTubeUtils.availability(privacy, video), YouTubeUtils.timestamp(snippet.publishedAt()),
                videoPublishedAt(item));
    }
}
