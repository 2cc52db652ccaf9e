/*
 * Keeps a cloud-stored catalog of songs and labels. It merges the songs available now (YouTube
 * items of genre playlists and local songs that have an id) with per-song state the catalog owns,
 * such as labels, rating, like, and play and skip counts. Writes go to cloudService as batches of
 * id to JSON-encoded record, and each read decodes the SONGS or LABELS collection again through
 * storedSongs, storedLabels or labels. refresh pulls library fields into stored records, while
 * updateSongs, applyPhoneChange and recordPlays change only catalog-owned fields. The writing
 * methods are synchronized on the service, so their read-modify-write cycles do not interleave;
 * read is not synchronized.
 */
package com.talnonex.app.services;

import com.talnonex.domain.dtos.DeleteCatalogSongsDto;
import com.talnonex.domain.dtos.PhoneCatalogChangeDto;
import com.talnonex.domain.dtos.PhonePlayDto;
import com.talnonex.domain.dtos.SaveCatalogLabelDto;
import com.talnonex.domain.dtos.UpdateCatalogSongsDto;
import com.talnonex.domain.enums.CloudCollectionEnum;
import com.talnonex.domain.enums.PlaylistKindEnum;
import com.talnonex.domain.models.CatalogCleanModel;
import com.talnonex.domain.models.CatalogLabelEntryModel;
import com.talnonex.domain.models.CatalogLabelModel;
import com.talnonex.domain.models.CatalogModel;
import com.talnonex.domain.models.CatalogSongEntryModel;
import com.talnonex.domain.models.CatalogSongModel;
import com.talnonex.domain.models.CloudRecordModel;
import com.talnonex.domain.models.LocalSongModel;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.PlaylistModel;
import com.talnonex.domain.models.SmartListModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.CatalogSongAvailableException;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.infra.exceptions.LabelInUseException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.PlaylistUtils;
import com.talnonex.utils.SmartListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CatalogService.class);
    /**
     * Stamped only on records this class creates; existing songs and labels keep the schemaVersion
     * they were stored with, in refresh and in every update below.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * The cloud store holds songs, labels and smart lists, the playlist and local services decide
     * availability, the player decides playability, and the executor runs background refreshes.
     */
    private final CloudService cloudService;
    private final PlaylistService playlistService;
    private final LocalMusicService localMusicService;
    private final PlayerService playerService;
    private final AsyncExecutor asyncExecutor;

    public CatalogService(final CloudService cloudService, final PlaylistService playlistService, final LocalMusicService localMusicService, final PlayerService playerService, final AsyncExecutor asyncExecutor) {
        this.cloudService = cloudService;
        this.playlistService = playlistService;
        this.localMusicService = localMusicService;
        this.playerService = playerService;
        this.asyncExecutor = asyncExecutor;
    }

    /** Entrega el catálogo con sus labels y el número de canciones locales sin id. */
    public CatalogModel read() {
        // Read once and passed to both lookups below, so availability and playability are judged
        // against the same local list.
        final var local = this.localMusicService.songs(false);
        final var current = this.currentSongs(local);
        // Only the key set of the player's file map is used: a song is playable when its id is a
        // key there, independently of whether it is current.
        final var playable = this.playerService.files(local).keySet();
        // Every stored record is listed, including ones no longer available, each with its
        // available and playable flags; the sort never meets a null title because entry falls back
        // to the id.
        final var songs = this.storedSongs().entrySet().stream()
                .map(song -> this.entry(song.getKey(), song.getValue(), current.containsKey(song.getKey()), playable.contains(song.getKey())))
                .sorted(Comparator.comparing(song -> song.title().toLowerCase(Locale.ROOT))).toList();
        // The last figure counts local songs without an id; currentSongs skips those, so they
        // never reach the catalog.
        return new CatalogModel(songs, this.labels(), (int) local.stream().filter(song -> song.id() == null).count());
    }

    /**
     * Refresca el catálogo a partir de la biblioteca actual. Solo escribe las canciones nuevas o cambiadas.
     */
    public synchronized void refresh() {
        // Labels are normalized first on every refresh, and that step writes only when some label
        // name changes.
        this.normalizeLabels();
        final var stored = this.storedSongs();
        final var changed = new LinkedHashMap<String, String>();
        // A new id is stored as built. For a known id, title, artist, duration and folders come
        // from the library, while labels, rating, like, counters, timestamps, extra and
        // schemaVersion stay from the stored record; addedAt keeps the stored value unless it is
        // null, and publishedAt takes the library value unless that is null.
        this.currentSongs(this.localMusicService.songs(false)).forEach((id, song) -> {
            final var known = stored.get(id);
            final var merged = known == null ? song
                    : new CatalogSongModel(
                            known.schemaVersion(),
                            song.title(),
                            song.artist(),
                            song.duration(),
                            song.folders(),
                            known.labels(),
                            known.rating(),
                            known.liked(),
                            Objects.requireNonNullElse(known.addedAt(), song.addedAt()),
                            song.publishedAt() != null ? song.publishedAt() : known.publishedAt(),
                            known.plays(),
                            known.skips(),
                            known.lastPlayed(),
                            known.likedAt(),
                            known.ratedAt(),
                            known.extra()
                    );
            // A record equal to the stored one is skipped, so an unchanged library causes no
            // write; for a new song known is null, equals is false and the record is written.
            if (!merged.equals(known)) {
                changed.put(id, JsonUtils.encode(merged));
            }
        });
        if (changed.isEmpty()) {
            return;
        }
        // Stored songs missing from the library are neither changed nor removed here; clean and
        // deleteSongs handle those.
        this.cloudService.save(CloudCollectionEnum.SONGS, changed);
        LOGGER.info("Catálogo refrescado, <{}> canciones nuevas o cambiadas", changed.size());
    }

    /** Refresca el catálogo sin bloquear a quien lo pide. */
    public void refreshInBackground() {
        // refresh takes the service lock inside the task, so a background refresh waits for any
        // write in progress. Only BusinessException is caught and logged here; other exceptions
        // are not caught.
        this.asyncExecutor.run(() -> {
            try {
                this.refresh();
            } catch (final BusinessException e) {
                LOGGER.warn("No se pudo refrescar el catálogo", e);
            }
        });
    }

    /** Aplica a varias canciones un cambio de labels, rating y like; el refresco conserva esos campos porque son propios del catálogo. */
    public synchronized void updateSongs(final UpdateCatalogSongsDto dto) {
        final var now = System.currentTimeMillis();
        // Every label id to add must exist; ids to remove are not checked, so removing an unknown
        // id changes nothing.
        final var known = this.labels().stream().map(CatalogLabelEntryModel::id).collect(Collectors.toSet());
        if (!known.containsAll(dto.addLabels())) {
            throw new InvalidRequestParameterException("addLabels");
        }
        final var songs = this.storedSongs();
        final var changed = new LinkedHashMap<String, String>();
        // A missing id throws before the save below, so a batch with one unknown song writes
        // nothing.
        for (final var id : dto.ids()) {
            final var song = songs.get(id);
            if (song == null) {
                throw new NotFoundException();
            }
            // LinkedHashSet keeps the existing order and drops duplicates. Additions run before
            // removals, so an id in both lists ends up removed; for example labels [a, b] with add
            // [c] and remove [a, c] give [b].
            final var labels = new LinkedHashSet<String>(Objects.requireNonNullElse(song.labels(), List.of()));
            labels.addAll(dto.addLabels());
            dto.removeLabels().forEach(labels::remove);
            //  un rating 0 borra la valoración
            final var rating = dto.rating() == null ? song.rating() : dto.rating() == 0 ? null : dto.rating();
            // A null liked or rating leaves that field and its timestamp alone; any value given,
            // even the one already stored, stamps likedAt or ratedAt with now, and
            // applyPhoneChange later compares phone changes against those stamps.
            final var liked = dto.liked() == null ? song.liked() : dto.liked();
            final var likedAt = dto.liked() == null ? song.likedAt() : Long.valueOf(now);
            final var ratedAt = dto.rating() == null ? song.ratedAt() : Long.valueOf(now);
            changed.put(id, JsonUtils.encode(new CatalogSongModel(song.schemaVersion(), song.title(), song.artist(), song.duration(), song.folders(), List.copyOf(labels), rating, liked, song.addedAt(), song.publishedAt(), song.plays(), song.skips(), song.lastPlayed(), likedAt, ratedAt, song.extra())));
        }
        this.cloudService.save(CloudCollectionEnum.SONGS, changed);
    }

    /** Aplica un cambio hecho en el teléfono. */
    public synchronized void applyPhoneChange(final PhoneCatalogChangeDto change) {
        // Unknown ids are logged and ignored instead of failing the call.
        final var song = this.storedSongs().get(change.id());
        if (song == null) {
            LOGGER.warn("El teléfono cambió la canción <{}>, que el catálogo no tiene", change.id());
            return;
        }
        //  solo se aplica lo que es igual o más reciente que el último cambio guardado
        final var like = change.liked() != null && change.at() >= Objects.requireNonNullElse(song.likedAt(), 0L);
        // Like and rating are judged separately against their own timestamps, a missing timestamp
        // counting as 0, and a tie goes to the phone; a rating outside 0..5 is ignored. Example:
        // with ratedAt 1000 and likedAt null, a change at 900 with rating 4 and liked true updates
        // only the like.
        final var rate = change.rating() != null && change.rating() >= 0 && change.rating() <= 5 && change.at() >= Objects.requireNonNullElse(song.ratedAt(), 0L);
        // Nothing is saved when neither field qualifies, which also covers both fields being null
        // or the rating being out of range.
        if (!like && !rate) {
            LOGGER.info("El cambio del teléfono a la canción <{}> es anterior al del escritorio y se descarta", change.id());
            return;
        }
        final var liked = like ? change.liked() : song.liked();
        final var likedAt = like ? Long.valueOf(change.at()) : song.likedAt();
        // A phone rating of 0 clears the rating, as in updateSongs, while ratedAt still records
        // the change time.
        final var rating = rate ? change.rating() == 0 ? null : change.rating() : song.rating();
        final var ratedAt = rate ? Long.valueOf(change.at()) : song.ratedAt();
        this.cloudService.save(CloudCollectionEnum.SONGS, Map.of(change.id(), JsonUtils.encode(new CatalogSongModel(song.schemaVersion(), song.title(), song.artist(), song.duration(), song.folders(), song.labels(), rating, liked, song.addedAt(), song.publishedAt(), song.plays(), song.skips(), song.lastPlayed(), likedAt, ratedAt, song.extra()))));
    }

    /**
     * Borra las canciones del catálogo que ya no están disponibles ni localmente ni en YouTube.
     */
    public synchronized CatalogCleanModel clean() {
        // Every stored id absent from currentSongs counts as unavailable and is put in the batch,
        // with no per-song check.
        final var current = this.currentSongs(this.localMusicService.songs(false));
        // HashMap is needed because each id maps to null and Map.of rejects null values; this
        // null-valued batch is what save receives for the songs being removed, here and in
        // deleteSongs.
        final var deleted = new HashMap<String, String>();
        this.storedSongs().keySet().stream().filter(id -> !current.containsKey(id)).forEach(id -> deleted.put(id, null));
        // With nothing to remove, save is not called and the result reports 0.
        if (deleted.isEmpty()) {
            return new CatalogCleanModel(0);
        }
        this.cloudService.save(CloudCollectionEnum.SONGS, deleted);
        LOGGER.info("Catálogo limpiado, <{}> canciones no disponibles borradas", deleted.size());
        return new CatalogCleanModel(deleted.size());
    }

    /**
     * Borra del catálogo las canciones seleccionadas, que solo pueden ser no disponibles; pedir borrar una disponible se rechaza entero.
     */
    public synchronized void deleteSongs(final DeleteCatalogSongsDto dto) {
        final var songs = this.storedSongs();
        final var current = this.currentSongs(this.localMusicService.songs(false));
        final var deleted = new HashMap<String, String>();
        // Every id is checked before anything is saved: an unknown id, or one still available,
        // aborts the whole request, and the exception names the song's title, or its id when it
        // has no title.
        for (final var id : dto.ids()) {
            final var song = songs.get(id);
            if (song == null) {
                throw new NotFoundException();
            }
            if (current.containsKey(id)) {
                throw new CatalogSongAvailableException(Objects.requireNonNullElse(song.title(), id));
            }
            deleted.put(id, null);
        }
        this.cloudService.save(CloudCollectionEnum.SONGS, deleted);
        LOGGER.info("<{}> canciones no disponibles borradas del catálogo", deleted.size());
    }

    /** Acumula las reproducciones del teléfono: las reproducidas suman a plays y las saltadas a skips. */
    public synchronized void recordPlays(final List<PhonePlayDto> plays) {
        // Plays for ids the catalog does not have are skipped without error.
        final var songs = this.storedSongs();
        final var played = new LinkedHashMap<String, CatalogSongModel>();
        for (final var play : plays) {
            //  una id repetida acumula sobre lo ya sumado
            final var song = played.containsKey(play.id()) ? played.get(play.id()) : songs.get(play.id());
            if (song == null) {
                continue;
            }
            // A skipped play adds only to skips and any other play only to plays, with null
            // counters starting at 0. Example: stored plays 3 and skips 1 with a batch of play,
            // skip, play for that id gives plays 5 and skips 2, saved once.
            final var count = Objects.requireNonNullElse(song.plays(), 0) + (play.skipped() ? 0 : 1);
            final var skips = Objects.requireNonNullElse(song.skips(), 0) + (play.skipped() ? 1 : 0);
            //  la fecha de la última reproducción nunca retrocede
            final var last = Math.max(Objects.requireNonNullElse(song.lastPlayed(), 0L), play.at());
            played.put(play.id(), new CatalogSongModel(song.schemaVersion(), song.title(), song.artist(), song.duration(), song.folders(), song.labels(), song.rating(), song.liked(), song.addedAt(), song.publishedAt(), count, skips, last, song.likedAt(), song.ratedAt(), song.extra()));
        }
        if (played.isEmpty()) {
            return;
        }
        // Encoding waits until the loop ends, so each song is encoded and saved once however many
        // plays it got.
        final var changed = new LinkedHashMap<String, String>();
        played.forEach((id, song) -> changed.put(id, JsonUtils.encode(song)));
        this.cloudService.save(CloudCollectionEnum.SONGS, changed);
    }

    /** Copia el registro entero de una canción a otra id. */
    public synchronized void copySong(final String from, final String to) {
        // A missing source does nothing. The target record is overwritten whole, counters, labels
        // and timestamps included.
        final var song = this.storedSongs().get(from);
        if (song == null) {
            return;
        }
        this.cloudService.save(CloudCollectionEnum.SONGS, Map.of(to, JsonUtils.encode(song)));
    }

    /** Crea un label del catálogo. Si el nombre ya existe, entrega el que ya está y no crea otro hermano. */
    public synchronized CatalogLabelEntryModel createLabel(final SaveCatalogLabelDto dto) {
        // Stored names are compared after PlaylistUtils.labelName, the requested name as given. A
        // match returns the existing label unchanged, ignoring the requested colors and
        // description.
        final var existing = this.labels().stream().filter(label -> PlaylistUtils.labelName(label.name()).equals(dto.name())).findFirst();
        if (existing.isPresent()) {
            return existing.get();
        }
        // New labels get a random UUID as id and the current schema version.
        return this.saveLabel(UUID.randomUUID().toString(), new CatalogLabelModel(SCHEMA_VERSION, dto.name(), dto.background(), dto.color(), dto.description()));
    }

    /** Renombra o recolorea un label, sin tocar ninguna canción. */
    public synchronized CatalogLabelEntryModel updateLabel(final String id, final SaveCatalogLabelDto dto) {
        final var labels = this.labels();
        // Existence is checked on the listed entries; the stored model is read again below because
        // entries lack schemaVersion and extra.
        if (labels.stream().noneMatch(label -> label.id().equals(id))) {
            throw new NotFoundException();
        }
        // Only a clash with another label's canonical name is rejected, so a label may keep its
        // own name.
        if (labels.stream().anyMatch(label -> !label.id().equals(id) && PlaylistUtils.labelName(label.name()).equals(dto.name()))) {
            throw new InvalidRequestParameterException("name");
        }
        final var known = this.storedLabels().get(id);
        return this.saveLabel(id, new CatalogLabelModel(known.schemaVersion(), dto.name(), dto.background(), dto.color(), dto.description(), known.extra()));
    }

    /**
     * Borra un label, bloqueado si alguna lista inteligente lo utiliza.
     * <p>
     * Solo borra el label en sí. Las canciones conservan el id en su array.
     */
    public synchronized void deleteLabel(final String id) {
        if (this.labels().stream().noneMatch(label -> label.id().equals(id))) {
            throw new NotFoundException();
        }
        // Every smart list is decoded to find rules that use this label id; their names, sorted,
        // go into the exception so the caller sees which lists block the deletion.
        final var lists = this.cloudService.read(CloudCollectionEnum.LISTS).stream()
                .map(record -> JsonUtils.decode(record.data(), SmartListModel.class))
                .filter(list -> SmartListUtils.usesLabel(list.rule(), id))
                .map(SmartListModel::name)
                .sorted()
                .toList();
        if (!lists.isEmpty()) {
            throw new LabelInUseException(String.join(", ", lists));
        }
        // After this, updateSongs rejects adding the id, while removing it from songs still works
        // because only additions are validated.
        this.cloudService.delete(CloudCollectionEnum.LABELS, id);
    }

    /** Renombra a forma canónica los labels que no la tienen, salvo si ese nombre ya está en uso. */
    private void normalizeLabels() {
        final var labels = this.labels();
        final var stored = this.storedLabels();
        // taken starts with every current name, and each accepted rename adds its new name. A
        // canonical form that already belongs to a label, or to an earlier rename in this
        // alphabetical pass, is skipped, so the earlier label wins when two would collapse into
        // one.
        final var taken = labels.stream().map(CatalogLabelEntryModel::name).collect(Collectors.toCollection(HashSet::new));
        final var renamed = new LinkedHashMap<String, String>();
        for (final var label : labels) {
            final var name = PlaylistUtils.labelName(label.name());
            // An empty canonical form, or a name already in canonical form, leaves the label as it
            // is.
            if (name.isEmpty() || name.equals(label.name())) {
                continue;
            }
            if (!taken.add(name)) {
                //  dos labels colapsarían en uno solo
                LOGGER.warn("El label <{}> no se puede renombrar a <{}>, que está en uso", label.name(), name);
                continue;
            }
            // The stored model supplies schemaVersion and extra, which the listed entries do not
            // carry.
            final var known = stored.get(label.id());
            renamed.put(label.id(), JsonUtils.encode(new CatalogLabelModel(known.schemaVersion(), name, known.background(), known.color(), known.description(), known.extra())));
        }
        if (!renamed.isEmpty()) {
            this.cloudService.save(CloudCollectionEnum.LABELS, renamed);
        }
    }

    private CatalogLabelEntryModel saveLabel(final String id, final CatalogLabelModel label) {
        // The returned entry is built from the model just saved, not read back from the store.
        this.cloudService.save(CloudCollectionEnum.LABELS, Map.of(id, JsonUtils.encode(label)));
        return new CatalogLabelEntryModel(id, label.name(), label.background(), label.color(), label.description());
    }

    private Map<String, CatalogLabelModel> storedLabels() {
        final Function<CloudRecordModel, CatalogLabelModel> mapper = record -> JsonUtils.decode(record.data(), CatalogLabelModel.class);
        // On duplicate record ids the first occurrence is kept; the HashMap supplier makes the
        // result a mutable map.
        return this.cloudService.read(CloudCollectionEnum.LABELS).stream().collect(Collectors.toMap(CloudRecordModel::id, mapper, (first, model) -> first, HashMap::new));
    }

    /** Los labels guardados, en orden alfabético sin distinguir mayúsculas. */
    private List<CatalogLabelEntryModel> labels() {
        // Decoded from the store on every call; updateLabel and deleteLabel call it only to test
        // whether an id exists.
        return this.cloudService.read(CloudCollectionEnum.LABELS).stream()
                .map(this::labelEntry)
                .sorted(Comparator.comparing(label -> label.name().toLowerCase(Locale.ROOT)))
                .toList();
    }

    private CatalogLabelEntryModel labelEntry(final CloudRecordModel record) {
        final var label = JsonUtils.decode(record.data(), CatalogLabelModel.class);
        return new CatalogLabelEntryModel(record.id(), label.name(), label.background(), label.color(), label.description());
    }

    /** Las canciones guardadas, por id. */
    private Map<String, CatalogSongModel> storedSongs() {
        final Function<CloudRecordModel, CatalogSongModel> mapper = record -> JsonUtils.decode(record.data(), CatalogSongModel.class);
        // Read from the store on every call, so methods that need stored songs more than once keep
        // this map in a local variable.
        return this.cloudService.read(CloudCollectionEnum.SONGS).stream().collect(Collectors.toMap(CloudRecordModel::id, mapper, (first, model) -> first, HashMap::new));
    }

    private CatalogSongEntryModel entry(final String id, final CatalogSongModel song, final boolean available, final boolean playable) {
        // Defaults fill the gaps: title falls back to the id, labels to an empty list, liked to
        // false unless stored as true, and counters to 0, while rating and dates stay null.
        return new CatalogSongEntryModel(
                id,
                Objects.requireNonNullElse(song.title(), id),
                song.artist(),
                song.duration(),
                song.folders(),
                Objects.requireNonNullElse(song.labels(), List.of()),
                song.rating(),
                Boolean.TRUE.equals(song.liked()),
                song.addedAt(),
                song.publishedAt(),
                Objects.requireNonNullElse(song.plays(), 0),
                Objects.requireNonNullElse(song.skips(), 0),
                song.lastPlayed(),
                available,
                playable
        );
    }

    /** Las canciones disponibles ahora: las de YouTube de los géneros y las locales con id. */
    private Map<String, CatalogSongModel> currentSongs(final List<LocalSongModel> local) {
        final var songs = new LinkedHashMap<String, CatalogSongModel>();
        // YouTube songs go in first and local ones after, so a local song with the same id would
        // replace the YouTube record.
        this.youtubeSongs(songs);
        for (final var song : local) {
            // Local songs without an id cannot be keyed and stay out of the catalog; read counts
            // them instead.
            if (song.id() == null) {
                continue;
            }
            // A local song's only folder is derived from its path, and its addedAt is the file's
            // modified value.
            songs.put(song.id(), new CatalogSongModel(SCHEMA_VERSION, song.title(), song.artist(), song.duration(), List.of(PlaylistUtils.localFolder(song.path())), List.of(), null, null, song.modified(), null));
        }
        return songs;
    }

    /** Añade las canciones de YouTube de las playlists de género; una repetida entre géneros se combina. */
    private void youtubeSongs(final Map<String, CatalogSongModel> songs) {
        final List<PlaylistModel> genres;
        try {
            // On a BusinessException the map gets no YouTube songs, so for that call every YouTube
            // id counts as not current, in clean as well.
            genres = this.playlistService.list().stream().filter(playlist -> playlist.kind() == PlaylistKindEnum.GENRE).toList();
        } catch (final BusinessException e) {
            LOGGER.warn("Las playlists de género no se pueden leer para el catálogo: {}", e.getMessage());
            return;
        }
        for (final var playlist : genres) {
            for (final var item : this.playlistService.cachedItems(playlist.id())) {
                // Items without a video id, or whose availability PlaylistUtils.gone reports, are
                // left out and so count as not current.
                if (item.videoId() == null || PlaylistUtils.gone(item.availability())) {
                    continue;
                }
                // The id is the video id behind a youtube: prefix, and the folder is youtube/
                // followed by the genre playlist id.
                final var id = "youtube:%s".formatted(item.videoId());
                final var known = songs.get(id);
                final var folder = "youtube/%s".formatted(playlist.id());
                if (known == null) {
                    songs.put(id, new CatalogSongModel(SCHEMA_VERSION, item.title(), item.channelTitle(), item.duration(), List.of(folder), List.of(), null, null, item.addedAt(), item.publishedAt()));
                    continue;
                }
                // A video found in several genres keeps the first item's title, artist and
                // duration, collects one folder per playlist, and takes the earliest addedAt and
                // the first non-null publishedAt. Example: genre A with addedAt 200, then genre B
                // with addedAt 100, gives folders [youtube/A, youtube/B] and addedAt 100.
                final var folders = new ArrayList<>(known.folders());
                folders.add(folder);
                songs.put(id, new CatalogSongModel(SCHEMA_VERSION, known.title(), known.artist(), known.duration(), folders, List.of(), null, null, Math.min(known.addedAt(), item.addedAt()), known.publishedAt() != null ? known.publishedAt() : item.publishedAt()));
            }
        }
    }
}
