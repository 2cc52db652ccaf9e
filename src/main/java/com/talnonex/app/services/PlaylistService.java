package com.talnonex.app.services;

import com.talnonex.app.repositories.PlaylistRepository;
import com.talnonex.app.services.external.YouTubeService;
import com.talnonex.domain.enums.PlaylistKindEnum;
import com.talnonex.domain.models.PlaylistHistoryModel;
import com.talnonex.domain.models.PlaylistHistorySummaryModel;
import com.talnonex.domain.models.PlaylistHistoryVideoModel;
import com.talnonex.domain.models.PlaylistItemListModel;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.PlaylistModel;
import com.talnonex.domain.models.PlaylistSummaryModel;
import com.talnonex.domain.models.PlaylistWithListModel;
import com.talnonex.domain.models.SongLocationModel;
import com.talnonex.domain.models.SongSearchResultModel;
import com.talnonex.domain.models.YouTubeQuotaModel;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.infra.exceptions.PlaylistNotGenreException;
import com.talnonex.utils.PlaylistUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Playlists de YouTube: el catálogo y el listado de canciones, con su caché.
 */
public final class PlaylistService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlaylistService.class);

    /**
     * This is the maximum number of distinct songs returned. It is applied after every match has
     * been collected.
     */
    private static final int SEARCH_LIMIT = 30;

    private final PlaylistRepository repository;

    private final AuthService authService;

    private final YouTubeService youtubeService;

    private final HistoryService historyService;

    private final PlaylistCoverService coverService;

    public PlaylistService(
            PlaylistRepository repository,
            AuthService authService,
            YouTubeService youtubeService,
            HistoryService historyService,
            PlaylistCoverService coverService
    ) {
        this.repository = repository;
        this.authService = authService;
        this.youtubeService = youtubeService;
        this.historyService = historyService;
        this.coverService = coverService;
    }

    /**
     * Catálogo de playlists, desde la caché si está.
     * @return Playlists de la cuenta
     */
    public List<PlaylistModel> list() {
        var list = this.repository.listPlaylists();

        // An empty cached catalog counts as no cache, so an account with zero playlists asks
        // YouTube on every call.
        if (!list.isEmpty()) {
            return list;
        }

        list = this.refreshPlaylists();
        LOGGER.info("<{}> playlists descargadas de YouTube, no había nada en caché", list.size());

        return list;
    }

    /**
     * Resúmenes livianos de todo el catálogo: qué playlists hay y qué tanto se sabe de cada
     * una, sin cargar ninguna canción.
     * @return Resúmenes de todas las playlists
     */
    public List<PlaylistSummaryModel> summaries() {
        // list() may download the catalog from YouTube when the cache is empty.
        return this.list().stream().map(playlist -> {
            var items = this.repository.readPlaylistItemList(playlist.id());

            // Listado cacheado: el estado sale de las canciones. Sin caché solo se conoce el
            // estado si la playlist está vacía.
            var status = items
                    .map(cached -> PlaylistUtils.status(cached.list()))
                    .orElseGet(() -> playlist.itemCount() == 0 ? PlaylistUtils.status(List.of()) : null);

            // The status stays null when there is no cached listing and the catalog reports one or
            // more items.
            return new PlaylistSummaryModel(
                    playlist.id(),
                    playlist.title(),
                    playlist.description(),
                    playlist.kind(),
                    playlist.thumbnail(),
                    playlist.privacy(),
                    playlist.itemCount(),
                    playlist.publishedAt(),
                    status,
                    playlist.readAt(),
                    items.map(PlaylistItemListModel::readAt).orElse(null),

                    // Cuándo se guardó la portada de la playlist
                    this.coverService.savedAt(playlist.id())
            );
        }).toList();
    }

    /**
     * Búsqueda de canciones en todas las playlists cacheadas.
     * @param query Término de búsqueda
     * @return Canciones que coinciden y en qué playlists están
     */
    public List<SongSearchResultModel> search(String query) {
        // Término normalizado para comparar con las canciones
        var terms = PlaylistUtils.searchable(query);

        // The length is measured after normalization; "ab", for example, is rejected. "q" names
        // the offending request parameter.
        if (terms.length() < 3) {
            throw new InvalidRequestParameterException("q");
        }

        // Colección de palabras por las que se buscará en el título de las canciones
        var words = List.of(terms.split(" "));

        // Insertion order keeps songs in the order they were first found, so the limit keeps the
        // earliest matches in catalog order.
        var songs = new LinkedHashMap<String, PlaylistItemModel>();

        // Relación entre canciones y las playlists en las que se encuentran
        var locations = new HashMap<String, List<SongLocationModel>>();

        // Only cached listings are searched, and this loop never downloads one. Playlists without
        // a cached listing contribute nothing.
        for (var playlist : this.list()) {
            var songList = this.repository.readPlaylistItemList(playlist.id())
                    .map(PlaylistItemListModel::list)
                    .orElse(List.of());

            for (var song : songList) {
                // Título y nombre del canal forman la "ficha" de la canción
                var searchable = "%s %s".formatted(
                        PlaylistUtils.searchable(song.title()),
                        PlaylistUtils.searchable(song.channelTitle())
                );

                // Se deben encontrar todas las palabras en la ficha de la canción
                if (song.videoId() != null && words.stream().allMatch(searchable::contains)) {
                    // The same videoId in several playlists gives a single result with one
                    // location per occurrence. Songs without a videoId are never matched.
                    songs.putIfAbsent(song.videoId(), song);
                    locations.computeIfAbsent(song.videoId(), id -> new ArrayList<>()).add(
                            new SongLocationModel(playlist.id(), playlist.title(), song.position())
                    );
                }
            }
        }

        // Each returned song carries every location found, even if the song sits in playlists
        // beyond the result limit.
        return songs.values().stream()
                .limit(SEARCH_LIMIT)
                .map(song -> new SongSearchResultModel(song, locations.get(song.videoId())))
                .toList();
    }

    /**
     * Listado de canciones cacheado de una playlist, o vacío si no está cacheado.
     * @param id Identificador de la playlist
     */
    public List<PlaylistItemModel> cachedItems(String id) {
        return this.repository.readPlaylistItemList(id).map(PlaylistItemListModel::list).orElse(List.of());
    }

    /**
     * Playlist con sus canciones en caché, descargándolas si no lo están.
     * @param id Identificador de la playlist
     * @return Playlist con su listado
     */
    public PlaylistWithListModel read(String id) {
        var playlist = this.find(id);

        // YouTube is asked only when this playlist has no cached listing.
        var items = this.repository.readPlaylistItemList(playlist.id()).orElseGet(() -> {
            var newList = this.downloadItems(playlist.id());
            LOGGER.info("<{}> ítems de la playlist <{}> descargados de YouTube, no había nada en caché", newList.list().size(), playlist.id());

            return newList;
        });

        return this.withList(playlist, items);
    }

    /**
     * Resumen de los historiales guardados de las playlists, indicando si cada una sigue en
     * la cuenta.
     * @return Resumen de los historiales guardados
     */
    public List<PlaylistHistorySummaryModel> histories() {
        // This reads the repository directly, without calling list(), so it never calls YouTube.
        // With an empty cache, every history shows as no longer in the account.
        var accountIds = this.repository.listPlaylists().stream()
                .map(PlaylistModel::id)
                .collect(Collectors.toSet());

        // Histories are sorted by title, case-insensitively, with null titles last.
        return this.historyService.readAll().stream()
                .map(history -> new PlaylistHistorySummaryModel(
                        history.playlistId(),
                        history.title(),

                        // Si la playlist sigue en el catálogo de la cuenta
                        accountIds.contains(history.playlistId()),

                        history.videos().size(),
                        (int) history.videos().stream().filter(PlaylistHistoryVideoModel::present).count(),
                        (int) history.videos().stream()
                                .filter(video -> video.present() && PlaylistUtils.gone(video.availability()))
                                .count(),

                        history.events().size(),
                        history.events().isEmpty() ? null : history.events().getLast().at()
                ))
                .sorted(
                        Comparator.comparing(
                                PlaylistHistorySummaryModel::title,
                                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
                        )
                )
                .toList();
    }

    /**
     * Historial completo de una playlist.
     * @param id Identificador de la playlist
     */
    public PlaylistHistoryModel history(String id) {
        return this.historyService.read(id);
    }

    /**
     * Presupuesto diario de la API de YouTube.
     * @return Cuota de YouTube
     */
    public YouTubeQuotaModel quota() {
        return this.youtubeService.quota();
    }

    /**
     * Recarga las playlists desde YouTube y las devuelve sin los listados de canciones.
     * Los listados ya cacheados siguen ahí hasta que se refresquen uno por uno.
     * @return Playlists ya recargadas
     */
    public List<PlaylistSummaryModel> refreshList() {
        this.refreshPlaylists();

        return this.summaries();
    }

    /**
     * Recarga una playlist, sus canciones y su portada desde YouTube y las guarda en caché.
     * @param id Identificador de la playlist
     * @return Playlist recargada con su listado
     */
    public PlaylistWithListModel refresh(String id) {
        // find runs first, so an id missing from the catalog throws NotFoundException before any
        // YouTube call.
        var refreshed = this.youtubeService.getPlaylist(this.authService.getAccessToken(), this.find(id).id());
        this.replacePlaylist(refreshed);

        var items = this.downloadItems(refreshed.id());
        // The cover is refreshed after the listing. Its YouTube and disk errors are caught inside
        // the cover service, so a cover failure does not undo the refresh.
        this.coverService.refresh(refreshed.id());
        LOGGER.info("Playlist <{}> refrescada con <{}> ítems", refreshed.title(), items.list().size());

        return this.withList(refreshed, items);
    }

    /**
     * Portada guardada de una playlist; si no tiene una guardada, se lanza [NotFoundException].
     * @param id Identificador de la playlist
     * @return Bytes de la imagen
     */
    public byte[] cover(String id) {
        // find runs first, so a cover file left behind for a playlist that is no longer in the
        // catalog is still answered with NotFoundException.
        return this.coverService.read(this.find(id).id());
    }

    /**
     * Añade un video a una playlist de género en YouTube y al listado cacheado.
     * @param playlistId Identificador de la playlist
     * @param videoId    Identificador del video
     */
    public synchronized void addItem(String playlistId, String videoId) {
        // Non-genre playlists are rejected before anything is inserted on YouTube. The YouTube
        // insert also runs under this object's lock.
        var playlist = this.genre(playlistId);
        var item = this.youtubeService.insertPlaylistItem(this.authService.getAccessToken(), playlist.id(), videoId);
        this.appendItem(playlist.id(), item);
        LOGGER.info("Video <{}> añadido a la playlist <{}>", videoId, playlist.title());
    }

    /**
     * Lee qué hay en la cuenta de YouTube y guarda estas playlists en caché.
     * @return Playlists leídas
     */
    public List<PlaylistModel> refreshPlaylists() {
        var list = this.youtubeService.listPlaylists(this.authService.getAccessToken());
        // The catalog is saved before pruning, and both use the same list of ids that was just
        // read.
        this.savePlaylists(list);

        // Si se borró una playlist en la cuenta no se debe guardar para siempre su portada
        this.coverService.prune(list.stream().map(PlaylistModel::id).collect(Collectors.toSet()));

        return list;
    }

    /**
     * Recarga el listado de canciones de una playlist desde YouTube y lo guarda en caché.
     * @param id Identificador de la playlist
     * @return Canciones leídas
     */
    public List<PlaylistItemModel> refreshItems(String id) {
        return this.downloadItems(id).list();
    }

    /**
     * Llena la playlist con la información de su listado de canciones y lo que el historial
     * recuerda de ella.
     * @param playlist Playlist
     * @param items    Listado de canciones
     * @return Playlist con el listado y el historial
     */
    private PlaylistWithListModel withList(PlaylistModel playlist, PlaylistItemListModel items) {
        return new PlaylistWithListModel(
                playlist,
                items.list(),
                PlaylistUtils.status(items.list()),
                items.readAt(),
                this.historyService.remembered(playlist.id(), items.list())
        );
    }

    /**
     * Nombre de una playlist desde los metadatos guardados.
     * @param playlistId Identificador de la playlist
     * @return Nombre, o null si no figura en los metadatos guardados
     */
    private String titleOf(String playlistId) {
        // The title comes from the cached catalog only; an uncached id gives null.
        return this.repository.listPlaylists().stream()
                .filter(playlist -> playlist.id().equals(playlistId))
                .map(PlaylistModel::title)
                .findFirst()
                .orElse(null);
    }

    /**
     * Playlist por su identificador.
     * @param id Identificador de la playlist
     * @return Playlist encontrada
     */
    private PlaylistModel find(String id) {
        // This goes through list(), so it may download the whole catalog when the cache is empty.
        return this.list().stream()
                .filter(playlist -> playlist.id().equals(id))
                .findFirst()
                .orElseThrow(NotFoundException::new);
    }

    /**
     * Playlist que es un género; cualquier otra se rechaza.
     * @param id Identificador de la playlist
     * @return Playlist que es un género
     */
    public PlaylistModel genre(String id) {
        var playlist = this.find(id);

        if (playlist.kind() != PlaylistKindEnum.GENRE) {
            throw new PlaylistNotGenreException(playlist.title());
        }

        return playlist;
    }

    /**
     * Lee el listado de canciones de una playlist desde YouTube, lo cachea y lo registra en
     * el historial.
     * @param playlistId Identificador de la playlist
     */
    private synchronized PlaylistItemListModel downloadItems(String playlistId) {
        var items = this.youtubeService.listPlaylistItems(this.authService.getAccessToken(), playlistId);
        // The read time is taken after the download finishes.
        var newList = new PlaylistItemListModel(items, System.currentTimeMillis());

        this.repository.savePlaylistItems(playlistId, newList);
        // The history is recorded after the cache is written, using the title from the cached
        // catalog.
        this.historyService.record(playlistId, this.titleOf(playlistId), items);

        return newList;
    }

    /**
     * Guarda el catálogo de playlists pedido a YouTube.
     *
     * <p>Sincronizado para que dos escrituras no se intercalen.
     *
     * @param playlists Catálogo de playlists
     */
    private synchronized void savePlaylists(List<PlaylistModel> playlists) {
        this.repository.savePlaylists(playlists);
    }

    /**
     * Guarda una playlist recién recargada en lugar de su entrada desactualizada del catálogo.
     * @param playlist Playlist ya recargada
     */
    private synchronized void replacePlaylist(PlaylistModel playlist) {
        // Catalog order is kept. An id that is not in the cache is not added, so nothing changes
        // for it.
        this.repository.savePlaylists(this.repository.listPlaylists().stream()
                .map(cached -> cached.id().equals(playlist.id()) ? playlist : cached)
                .toList());
    }

    /**
     * Agrega una canción al listado cacheado de la playlist, sin releer YouTube. Se guarda
     * con la hora de lectura original.
     *
     * <p>Sincronizado para que agregar dos canciones a la vez no pise la escritura.
     * @param playlistId Identificador de la playlist
     * @param item       Canción recién agregada
     */
    private synchronized void appendItem(String playlistId, PlaylistItemModel item) {
        // Without a cached listing, nothing is appended and no history is recorded, but the
        // catalog count below still goes up.
        this.repository.readPlaylistItemList(playlistId).ifPresent(cached -> {
            var items = new ArrayList<>(cached.list());
            items.add(item);

            // Keeping the original readAt means the listing's read time still reflects the last
            // full download from YouTube.
            this.repository.savePlaylistItems(playlistId, new PlaylistItemListModel(items, cached.readAt()));

            // El historial también registra el cambio, con el nombre de los metadatos
            this.historyService.record(playlistId, this.titleOf(playlistId), items);
        });

        // El contador de canciones del catálogo también se actualiza
        this.changeItemCount(playlistId, 1);
    }

    /**
     * Ajusta el número de canciones anotado en la playlist en los metadatos guardados, sin
     * bajar de cero.
     * @param playlistId Identificador de la playlist
     * @param delta      Canciones de diferencia
     */
    private void changeItemCount(String playlistId, int delta) {
        // This is called from the synchronized appendItem, and replacePlaylist locks the same
        // monitor again, which is reentrant. For example, a count of 0 with a delta of -1 stays 0.
        this.repository.listPlaylists().stream()
                .filter(playlist -> playlist.id().equals(playlistId))
                .findFirst()
                .ifPresent(playlist -> this.replacePlaylist(
                        PlaylistUtils.withItemCount(playlist, Math.max(0, playlist.itemCount() + delta))
                ));
    }

}
