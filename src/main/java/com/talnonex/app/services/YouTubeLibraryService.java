/*
 * Copies the server's synced music folder, one folder per non-empty playlist, onto the disk or
 * phone of each library, and reports copy progress for a collection. `start` checks availability
 * and the busy set, then hands `run` to the async executor. `run` deletes folders of dropped
 * playlists, then calls `copyPlaylist` per playlist, which renames folders, copies changed songs
 * and covers, and prunes stray files. A per-library tracker in the repository records what was
 * copied and is saved as work progresses. `status` and `collection` read that tracker, so they
 * work with the target disconnected.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.LibraryRepository;
import com.talnonex.domain.enums.LibraryCollectionEnum;
import com.talnonex.domain.interfaces.LibraryCopierInterface;
import com.talnonex.domain.interfaces.LibraryTargetInterface;
import com.talnonex.domain.models.LibraryCollectionModel;
import com.talnonex.domain.models.LibraryFailureModel;
import com.talnonex.domain.models.LibraryFileModel;
import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.LibraryModel;
import com.talnonex.domain.models.LibraryPlaylistModel;
import com.talnonex.domain.models.LibraryPlaylistStatusModel;
import com.talnonex.domain.models.LibrarySongModel;
import com.talnonex.domain.models.LibraryStatusModel;
import com.talnonex.domain.models.LibraryTrackerModel;
import com.talnonex.domain.models.SyncedPlaylistModel;
import com.talnonex.domain.models.SyncedSongModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.LibraryBusyException;
import com.talnonex.infra.exceptions.LibraryDisconnectedException;
import com.talnonex.infra.exceptions.LibraryUnavailableException;
import com.talnonex.infra.power.WakeLock;
import com.talnonex.utils.AppUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copia de la carpeta de música del servidor sobre el disco o el teléfono de cada biblioteca. Las carpetas de las playlists
 * se renombran con ellas y se borran cuando dejan de estar sincronizadas.
 */
public class YouTubeLibraryService implements LibraryCopierInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(YouTubeLibraryService.class);

    /**
     * Number of songs actually copied before the tracker is saved mid-playlist, so an interruption
     * loses at most four copies' worth of records; songs already up to date do not count.
     */
    private static final int SAVE_EVERY = 5;

    /**
     * Headroom kept free on the target: 16 × 1024 × 1024 = 16,777,216 bytes are added to each
     * file's size before comparing with the remaining space.
     */
    private static final long FREE_SPACE_MARGIN = 16L * 1024 * 1024;

    private final LibraryRepository repository;
    private final SyncService syncService;
    private final PlaylistService playlistService;
    private final PlaylistCoverService coverService;
    private final DriveService driveService;
    private final PhoneTargetService phoneTargetService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    private final WakeLock wakeLock;
    /**
     * Ids of libraries with a copy in progress. It is a concurrent set because `run` removes ids
     * on the executor thread while `busy`, `running` and `status` read it from callers' threads.
     */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();

    public YouTubeLibraryService(LibraryRepository repository, SyncService syncService, PlaylistService playlistService,
                                 PlaylistCoverService coverService, DriveService driveService,
                                 PhoneTargetService phoneTargetService,
                                 NotificationService notificationService, AsyncExecutor asyncExecutor, WakeLock wakeLock) {
        this.repository = repository;
        this.syncService = syncService;
        this.playlistService = playlistService;
        this.coverService = coverService;
        this.driveService = driveService;
        this.phoneTargetService = phoneTargetService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
        this.wakeLock = wakeLock;
    }

    /**
     * Colección completa con las playlists sincronizadas y el estado de copia de cada una de sus bibliotecas.
     */
    @Override
    public LibraryCollectionModel collection(LibraryCollectionEnum collection, List<LibraryModel> libraries) {
        // A synced root that is not an existing directory is treated as absent: every size map
        // stays empty and the reported path is null.
        Optional<Path> root = syncService.syncedRoot().filter(Files::isDirectory);
        List<SyncedPlaylistModel> playlists = this.playlists();
        Map<String, Map<String, Long>> sizes = new HashMap<>();
        for (SyncedPlaylistModel playlist : playlists) {
            Map<String, Long> songs = new HashMap<>();
            // Each song's size is measured on the server under playlist folder plus file name;
            // songs whose size cannot be read are left out of the map, and so out of the byte
            // totals.
            root.ifPresent(folder -> playlist.songs().forEach(song -> this.size(folder.resolve(playlist.folder()).resolve(song.file()))
                    .ifPresent(size -> songs.put(song.videoId(), size))));
            sizes.put(playlist.playlistId(), songs);
        }
        // Total bytes sum every measured song of every playlist; for example, two playlists with
        // songs of 3 MB and 5 MB give 8 MB.
        return new LibraryCollectionModel(collection, root.map(Path::toString).orElse(null), playlists.size(),
                playlists.stream().mapToInt(playlist -> playlist.songs().size()).sum(),
                sizes.values().stream().flatMap(songs -> songs.values().stream()).mapToLong(Long::longValue).sum(),
                List.of(), libraries.stream().map(library -> this.status(library, playlists, sizes)).toList());
    }

    /**
     * Motivo por el que la biblioteca no se puede sincronizar, vacío si se puede.
     */
    @Override
    public Optional<String> unavailable(LibraryModel library) {
        return this.target(library).unavailable(library);
    }

    /**
     * Indica si la biblioteca se está sincronizando.
     */
    @Override
    public boolean busy(String libraryId) {
        return this.busy.contains(libraryId);
    }

    /**
     * Indica si hay alguna biblioteca sincronizándose.
     */
    public boolean running() {
        return !this.busy.isEmpty();
    }

    /**
     * Lanza la sincronización en segundo plano, o la posterga hasta que termine la sincronización de la carpeta de música.
     */
    @Override
    public boolean start(LibraryModel library) {
        // Locking the shared playlist service makes the availability check, the busy check and the
        // insertion into `busy` one step for every caller that takes the same lock.
        synchronized (this.playlistService) {
            this.unavailable(library).ifPresent(reason -> {
                throw new LibraryUnavailableException(reason);
            });
            if (this.busy.contains(library.id())) {
                throw new LibraryBusyException(library.name());
            }
            // While the music folder sync runs, the library is only marked as running and false is
            // returned; `wasRunning` keeps a repeated request from logging again.
            if (this.syncService.running()) {
                if (!this.repository.wasRunning(library.id())) {
                    this.repository.markRunning(library.id());
                    LOGGER.info("La biblioteca <{}> espera a que termine la sincronización de la carpeta de música",
                            library.name());
                }
                return false;
            }
            // The source is resolved before the id enters `busy`, so a missing music folder throws
            // without leaving the library stuck as busy.
            Path source = this.syncedRoot();
            // `add` returns false when the id is already present, which also covers a caller that
            // does not take the same lock.
            if (!this.busy.add(library.id())) {
                throw new LibraryBusyException(library.name());
            }
            // Marked running before the task is queued; only a completed, uninterrupted `run`
            // calls `markFinished`.
            this.repository.markRunning(library.id());
            this.asyncExecutor.run(() -> this.run(library, source));
            return true;
        }
    }

    /**
     * Carpeta de música sincronizada del servidor desde donde se copia.
     */
    public Path syncedRoot() {
        return this.syncService.syncedRoot().filter(Files::isDirectory)
                .orElseThrow(() -> new LibraryUnavailableException("la carpeta de música aún no se ha sincronizado"));
    }

    /**
     * Copia en el destino las playlists sincronizadas, en su propio hilo. El fallo de una playlist no detiene el resto de la
     * copia salvo que la biblioteca se haya desconectado; los fallos se anotan y se avisa si cambió algo.
     */
    private void run(LibraryModel library, Path source) {
        LOGGER.info("Sincronizando la biblioteca <{}> de <{}> en <{}>...", library.name(), source, this.describe(library));
        long start = System.currentTimeMillis();
        LibraryTargetInterface target = this.target(library);
        // Clears the previous run's failures so the report and the later failure count cover only
        // this run.
        this.repository.saveFailures(library.id(), List.of());
        // The wake lock is held for the whole copy and released in the `finally` block, together
        // with removing the busy id, whether the run succeeds or fails.
        this.wakeLock.acquire();
        try {
            // Creates the library's root folder before any playlist folder is created inside it.
            target.createFolder(library, "");
            List<SyncedPlaylistModel> playlists = this.playlists();
            // The tracker as it was at the start is kept to decide at the end whether anything
            // changed.
            LibraryTrackerModel before = this.repository.readTracker(library.id());
            // Insertion-ordered map keyed by playlist id; `removeDropped` and `copyPlaylist` edit
            // it in place, and it is what gets saved.
            Map<String, LibraryPlaylistModel> current = new LinkedHashMap<>();
            for (LibraryPlaylistModel playlist : before.playlists()) {
                current.put(playlist.playlistId(), playlist);
            }
            this.removeDropped(library, target, playlists, current);
            boolean disconnected = false;
            for (SyncedPlaylistModel playlist : playlists) {
                // An interrupted thread stops before the next playlist; the tracker is still saved
                // below.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    this.copyPlaylist(library, target, source, playlist, current);
                } catch (LibraryUnavailableException e) {
                    LOGGER.error("Sincronización de la biblioteca <{}> detenida", library.name(), e);
                    this.fail(library, playlist, e);
                    disconnected = this.disconnected(library, target, e);
                    break;
                } catch (Exception e) {
                    LOGGER.error("No se pudo copiar la playlist <{}> en la biblioteca <{}>", playlist.folder(), library.name(), e);
                    this.fail(library, playlist, e);
                    if (this.disconnected(library, target, e)) {
                        disconnected = true;
                        break;
                    }
                }
            }
            // Saved before either exit branch, so work done before a disconnection or interruption
            // is kept.
            this.saveTracker(library, current);
            if (disconnected) {
                LOGGER.warn("Sincronización de la biblioteca <{}> detenida {}, se reanuda cuando su disco o teléfono vuelva "
                        + "a estar disponible", library.name(), AppUtils.elapsedTime(start));
                this.notify(library, "El espejo %s se detuvo".formatted(library.name()),
                        "Se reanuda cuando su disco o teléfono vuelva a estar disponible");
                return;
            }
            // The manifest and `finish` run even after an interruption; only `markFinished` and
            // the change notification are skipped then.
            target.manifest(library, this.manifest(playlists, current));
            target.finish(library);
            if (Thread.currentThread().isInterrupted()) {
                LOGGER.warn("Sincronización de la biblioteca <{}> interrumpida {}, se reanuda cuando su disco o teléfono vuelva "
                        + "a estar disponible", library.name(), AppUtils.elapsedTime(start));
                return;
            }
            this.repository.markFinished(library.id());
            LOGGER.info("Biblioteca <{}> sincronizada {}", library.name(), AppUtils.elapsedTime(start));
            int failures = this.repository.readFailures(library.id()).size();
            // Notifies when there were failures or when the stored tracker differs from the one
            // read at the start; an unchanged run with no failures is silent.
            if (failures > 0 || !before.equals(this.repository.readTracker(library.id()))) {
                this.notify(library, "El espejo %s se actualizó".formatted(library.name()),
                        "%d playlists de género, %d fallos".formatted(playlists.size(), failures));
            }
        } catch (Exception e) {
            LOGGER.error("La sincronización de la biblioteca <{}> falló {}", library.name(), AppUtils.elapsedTime(start), e);
            // A null playlist marks a failure of the whole sync rather than of one playlist.
            this.fail(library, null, e);
            this.notify(library, "El espejo %s falló".formatted(library.name()), e.getMessage());
        } finally {
            this.wakeLock.release();
            this.busy.remove(library.id());
        }
    }

    /**
     * Envía una notificación con el enlace al espejo de la biblioteca.
     */
    private void notify(LibraryModel library, String title, String body) {
        // The link points to the mirror page of the library's collection path.
        this.notificationService.send(title, body, "#mirrors/%s".formatted(library.collection().path()));
    }

    /**
     * Indica si la sincronización se detuvo porque se desconectó el disco o el teléfono de la biblioteca.
     */
    private boolean disconnected(LibraryModel library, LibraryTargetInterface target, Exception e) {
        // A target that now reports a reason to be unavailable counts as disconnected, even when
        // the exception itself was of another type.
        return e instanceof LibraryDisconnectedException || target.unavailable(library).isPresent();
    }

    /**
     * Borra las carpetas que están en la biblioteca pero cuya playlist no está sincronizada y la limpia del rastreo.
     */
    private void removeDropped(LibraryModel library, LibraryTargetInterface target, List<SyncedPlaylistModel> playlists,
                               Map<String, LibraryPlaylistModel> current) {
        // `playlists()` drops empty playlists, so a playlist that became empty on the server also
        // has its folder deleted here.
        Set<String> ids = playlists.stream().map(SyncedPlaylistModel::playlistId).collect(Collectors.toSet());
        // Iterates over a copy because entries are removed from `current` inside the loop.
        for (LibraryPlaylistModel playlist : List.copyOf(current.values())) {
            if (ids.contains(playlist.playlistId())) {
                continue;
            }
            target.deleteFolder(library, playlist.folder());
            current.remove(playlist.playlistId());
            LOGGER.info("Carpeta <{}> de la biblioteca <{}> borrada, su playlist ya no está en la carpeta de música",
                    playlist.folder(), library.name());
        }
        // Saved right away, so deleted folders leave the tracker even if the copy stops later.
        this.saveTracker(library, current);
    }

    /**
     * Deja la playlist con sus canciones en la biblioteca, reusando su carpeta actual cuando ya se había copiado.
     */
    private void copyPlaylist(LibraryModel library, LibraryTargetInterface target, Path source, SyncedPlaylistModel playlist,
                              Map<String, LibraryPlaylistModel> current) throws IOException {
        // A playlist never copied before gets a placeholder with the server folder, no songs and
        // no cover, so the later code has no null case.
        LibraryPlaylistModel stored = current.getOrDefault(playlist.playlistId(), new LibraryPlaylistModel(playlist.playlistId(),
                playlist.folder(), List.of(), null, null));
        // The folder can stay under its old name when the rename cannot be done; all later steps
        // use the returned name.
        String folderName = this.folderName(library, target, stored.folder(), playlist.folder());
        Path sourceFolder = source.resolve(playlist.folder());
        target.createFolder(library, folderName);
        // Files are looked up by lower-cased name; deletions use the entry's own stored name.
        Map<String, LibraryFileModel> files = new LinkedHashMap<>(target.list(library, folderName));
        // Leftover `.part` files are deleted and removed from the map, so they are never taken as
        // copies.
        this.deletePartials(library, target, folderName, files);
        // Duplicate video ids in the tracker keep the first entry.
        Map<String, LibrarySongModel> previous = stored.songs().stream()
                .collect(Collectors.toMap(LibrarySongModel::videoId, song -> song, (first, model) -> first));
        Map<String, LibrarySongModel> songs = new LinkedHashMap<>();
        Set<String> wanted = new HashSet<>();
        // Free space is read once, then decreased locally by each copy rather than read again.
        long free = target.usableSpace(library);
        int unsaved = 0;
        for (SyncedSongModel song : playlist.songs()) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            Path from = sourceFolder.resolve(song.file());
            // Songs missing on the server are skipped and not added to `wanted`, so their old
            // copies are deleted in the cleanup pass.
            if (!Files.isRegularFile(from)) {
                continue;
            }
            BasicFileAttributes attributes = Files.readAttributes(from, BasicFileAttributes.class);
            long size = attributes.size();
            long modified = attributes.lastModifiedTime().toMillis();
            String name = song.file().toLowerCase(Locale.ROOT);
            LibraryFileModel onTarget = files.get(name);
            LibrarySongModel copied = previous.get(song.videoId());
            wanted.add(name);
            // `&&` binds tighter than `||`: with no tracker entry only the target size is
            // compared, otherwise file name, size and modification time must all match. For
            // example, the same 4,000,000-byte file with a newer modified time is copied again.
            boolean sameSource = (copied == null
                    || copied.file().equals(song.file()) && copied.size() == size && copied.modified() == modified);
            boolean upToDate = onTarget != null && onTarget.size() == size && sameSource;
            if (!upToDate) {
                free = this.copy(library, target, from, folderName, song.file(), size, free);
                unsaved++;
                LOGGER.info("Canción <{}> de la playlist <{}> copiada en la biblioteca <{}>", song.file(), playlist.folder(),
                        library.name());
            }
            // Every song present on the server is recorded with its current size and time, whether
            // it was copied or already up to date.
            songs.put(song.videoId(), new LibrarySongModel(song.videoId(), song.file(), size, modified));
            // Saves a partial playlist entry that keeps the stored cover values, so interrupted
            // work is not copied again next time.
            if (unsaved >= SAVE_EVERY) {
                current.put(playlist.playlistId(), new LibraryPlaylistModel(playlist.playlistId(), folderName,
                        List.copyOf(songs.values()), stored.coverSize(), stored.coverModified()));
                this.saveTracker(library, current);
                unsaved = 0;
            }
        }
        // After an interruption the cover is neither copied nor recorded; the tracker then shows
        // no cover and it is checked again next run.
        Optional<BasicFileAttributes> cover = Thread.currentThread().isInterrupted() ? Optional.empty()
                : this.copyCover(library, target, playlist, folderName, stored);
        // Adds the cover file to `wanted` so the cleanup pass does not delete it.
        cover.ifPresent(coverAttributes -> wanted.add(DriveService.COVER_FILE));
        // Cleanup is skipped when interrupted, because songs not yet reached are missing from
        // `wanted` and their valid copies would be deleted.
        if (!Thread.currentThread().isInterrupted()) {
            for (Map.Entry<String, LibraryFileModel> entry : files.entrySet()) {
                if (!wanted.contains(entry.getKey())) {
                    target.deleteFile(library, folderName, entry.getValue().name());
                }
            }
        }
        current.put(playlist.playlistId(), new LibraryPlaylistModel(playlist.playlistId(), folderName, List.copyOf(songs.values()),
                cover.map(BasicFileAttributes::size).orElse(null),
                cover.map(coverAttributes -> coverAttributes.lastModifiedTime().toMillis()).orElse(null)));
        this.saveTracker(library, current);
        LOGGER.info("Playlist <{}> copiada en la biblioteca <{}>", playlist.folder(), library.name());
    }

    /**
     * Deja la portada de la playlist al lado de sus canciones cuando el servidor tiene una, reconciliándola con la carpeta y la
     * copia que ya había en el destino. Devuelve los atributos de la portada en el servidor copiada o ya al día, o vacío cuando
     * no se deja portada; si el servidor ya no tiene portada, la copia anterior se retira del destino. Una portada que no se
     * deja no detiene la copia de la playlist.
     */
    private Optional<BasicFileAttributes> copyCover(LibraryModel library, LibraryTargetInterface target, SyncedPlaylistModel playlist,
                                                    String folder, LibraryPlaylistModel stored) {
        // A stored cover size means the tracker recorded a cover on the target.
        boolean copied = stored.coverSize() != null;
        try {
            // When the playlist moved to another folder, the cover in the old folder is deleted;
            // `upToDate` below is then false, so the cover is copied into the new folder.
            if (copied && !folder.equals(stored.folder())) {
                target.deleteCover(library, stored.folder());
            }
            Optional<Path> cover = this.coverService.file(playlist.playlistId());
            if (cover.isEmpty()) {
                if (copied) {
                    target.deleteCover(library, folder);
                }
                return Optional.empty();
            }
            BasicFileAttributes attributes = Files.readAttributes(cover.get(), BasicFileAttributes.class);
            // Up to date only when the folder is unchanged and the stored size and time match the
            // server file; a null stored value never equals the read one, so a first copy always
            // happens.
            boolean upToDate = folder.equals(stored.folder())
                    && Objects.equals(stored.coverSize(), attributes.size())
                    && Objects.equals(stored.coverModified(), attributes.lastModifiedTime().toMillis());
            if (!upToDate) {
                target.copyCover(library, folder, cover.get());
                LOGGER.info("Portada de la playlist <{}> copiada en la biblioteca <{}>", playlist.folder(), library.name());
            }
            return Optional.of(attributes);
        } catch (LibraryDisconnectedException e) {
            throw e;
        } catch (BusinessException | IOException e) {
            LOGGER.warn("No se pudo copiar la portada de la playlist <{}> en la biblioteca <{}>, se intenta en la siguiente copia",
                    playlist.folder(), library.name(), e);
            return Optional.empty();
        }
    }

    /**
     * Copia el archivo restando su tamaño al espacio disponible, fallando antes si la biblioteca se quedó sin espacio.
     */
    private long copy(LibraryModel library, LibraryTargetInterface target, Path from, String folder, String name, long size,
                      long free) throws IOException {
        // Example: 100,000,000 bytes free and a 90,000,000-byte song give 106,777,216 needed, so
        // it throws and the run stops.
        if (free < size + FREE_SPACE_MARGIN) {
            throw new LibraryUnavailableException("<%s> no tiene espacio para <%s>".formatted(library.name(), name));
        }
        target.copy(library, from, folder, name);
        // Returns the estimated space left for the next song in the same playlist.
        return free - size;
    }

    /**
     * Borra de la biblioteca las copias a medias que dejó una interrupción para que se vuelvan a copiar.
     */
    private void deletePartials(LibraryModel library, LibraryTargetInterface target, String folder,
                                Map<String, LibraryFileModel> files) {
        // Iterates over a copy because entries are removed from `files` during the loop.
        for (Map.Entry<String, LibraryFileModel> entry : List.copyOf(files.entrySet())) {
            if (!entry.getKey().endsWith(".part")) {
                continue;
            }
            target.deleteFile(library, folder, entry.getValue().name());
            files.remove(entry.getKey());
        }
    }

    /**
     * Estado de copia de la biblioteca contra las playlists sincronizadas, rendido incluso con el destino desconectado.
     */
    private LibraryStatusModel status(LibraryModel library, List<SyncedPlaylistModel> playlists,
                                      Map<String, Map<String, Long>> sizes) {
        // Status comes only from the tracker, not from the target, so it can be built while the
        // disk or phone is disconnected; duplicate ids keep the first entry.
        Map<String, Map<String, LibrarySongModel>> tracked = this.repository.readTracker(library.id()).playlists().stream()
                .collect(Collectors.toMap(LibraryPlaylistModel::playlistId,
                        trackedPlaylist -> trackedPlaylist.songs().stream()
                                .collect(Collectors.toMap(LibrarySongModel::videoId, song -> song, (first, model) -> first)),
                        (first, map) -> first));
        List<LibraryPlaylistStatusModel> statuses = new ArrayList<>();
        long copiedBytes = 0;
        for (SyncedPlaylistModel playlist : playlists) {
            // A song counts as copied when its video id is tracked for that playlist; for example,
            // 10 songs with 7 tracked give 7 copied and 3 pending.
            Map<String, LibrarySongModel> onTarget = tracked.getOrDefault(playlist.playlistId(), Map.of());
            List<LibrarySongModel> copied = playlist.songs().stream().map(song -> onTarget.get(song.videoId()))
                    .filter(Objects::nonNull).toList();
            int total = playlist.songs().size();
            // Copied bytes use the sizes stored in the tracker, while the total uses the sizes
            // measured on the server.
            copiedBytes += copied.stream().mapToLong(LibrarySongModel::size).sum();
            statuses.add(new LibraryPlaylistStatusModel(playlist.playlistId(), playlist.folder(), total, copied.size(), total - copied.size()));
        }
        // Asks the target for an unavailability reason; an empty result is reported as available
        // with a null reason.
        Optional<String> unavailable = this.unavailable(library);
        int files = statuses.stream().mapToInt(LibraryPlaylistStatusModel::songs).sum();
        int copied = statuses.stream().mapToInt(LibraryPlaylistStatusModel::copied).sum();
        return new LibraryStatusModel(library.id(), library.name(), library.collection(), library.path(), library.phone(),
                library.phone() == null ? null : this.phoneTargetService.phoneName(library),
                unavailable.isEmpty(), unavailable.orElse(null), this.busy.contains(library.id()),
                this.repository.wasRunning(library.id()), files, copied, files - copied,
                sizes.values().stream().flatMap(songs -> songs.values().stream()).mapToLong(Long::longValue).sum(),
                copiedBytes, statuses, this.repository.readFailures(library.id()));
    }

    /**
     * Archivos de la biblioteca que se escriben en su manifiesto.
     */
    private List<LibraryManifestFileModel> manifest(List<SyncedPlaylistModel> playlists, Map<String, LibraryPlaylistModel> tracked) {
        List<LibraryManifestFileModel> files = new ArrayList<>();
        for (SyncedPlaylistModel playlist : playlists) {
            LibraryPlaylistModel copy = tracked.get(playlist.playlistId());
            // Playlists with no tracker entry, never copied, are left out of the manifest.
            if (copy == null) {
                continue;
            }
            // Server details by video id, keeping the first song on duplicates, to attach title
            // and artist.
            Map<String, SyncedSongModel> songs = playlist.songs().stream()
                    .collect(Collectors.toMap(SyncedSongModel::videoId, song -> song, (first, model) -> first));
            for (LibrarySongModel song : copy.songs()) {
                SyncedSongModel details = songs.get(song.videoId());
                // Only songs both tracked and still in the server playlist are listed, under the
                // tracked folder, which may differ from the server name when a rename failed.
                if (details != null) {
                    files.add(new LibraryManifestFileModel("%s/%s".formatted(copy.folder(), song.file()),
                            "youtube:%s".formatted(song.videoId()), "youtube/%s".formatted(playlist.playlistId()),
                            details.title(), details.artist(), null));
                }
            }
        }
        return files;
    }

    /**
     * Playlists with no songs are excluded everywhere: no folder, no status entry and no manifest
     * entry.
     */
    private List<SyncedPlaylistModel> playlists() {
        return this.syncService.synced().stream().filter(playlist -> !playlist.songs().isEmpty()).toList();
    }

    /**
     * A file that cannot be read yields empty, and it is left out of the size totals.
     */
    private Optional<Long> size(Path file) {
        try {
            return Optional.of(Files.size(file));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * A library with a phone set is served by the phone target; any other goes to the drive
     * target.
     */
    private LibraryTargetInterface target(LibraryModel library) {
        return library.phone() != null ? this.phoneTargetService : this.driveService;
    }

    /**
     * Descripción para el log de un destino, indicando la carpeta del celular cuando es una biblioteca de teléfono.
     */
    private String describe(LibraryModel library) {
        return library.phone() != null ? "la carpeta %s del teléfono %s".formatted(library.collection().id(), library.phone())
                : library.path();
    }

    /**
     * Carpeta en la que se deja la playlist. La biblioteca se rige por el nombre del servidor, así que cuando la playlist se
     * renombra la carpeta se renombra con ella, sin perder sus canciones; si no se puede renombrar, conserva su nombre actual.
     */
    private String folderName(LibraryModel library, LibraryTargetInterface target, String current, String wanted) {
        // No stored folder, or the same name as on the server, needs no rename.
        if (current == null || current.equals(wanted)) {
            return wanted;
        }
        // If the old folder is gone from the target, the server name is used and `copyPlaylist`
        // creates it.
        if (!target.exists(library, current)) {
            return wanted;
        }
        // Example: tracked folder "Rock" and server name "Rock Clásico" already on the target; the
        // copy keeps using "Rock" rather than merging into the other folder.
        if (target.exists(library, wanted)) {
            LOGGER.warn("La carpeta <{}> de la biblioteca <{}> no se puede renombrar a <{}>, que ya existe", current,
                    library.name(), wanted);
            return current;
        }
        try {
            target.moveFolder(library, current, wanted);
            LOGGER.info("Carpeta <{}> de la biblioteca <{}> renombrada a <{}>", current, library.name(), wanted);
            return wanted;
        } catch (Exception e) {
            LOGGER.warn("La carpeta <{}> de la biblioteca <{}> todavía no se puede renombrar a <{}>, conserva su nombre",
                    current, library.name(), wanted, e);
            return current;
        }
    }

    private void saveTracker(LibraryModel library, Map<String, LibraryPlaylistModel> current) {
        // Persists the tracker in the map's insertion order.
        this.repository.saveTracker(library.id(), new LibraryTrackerModel(List.copyOf(current.values())));
    }

    /**
     * Anota en el reporte el fallo de la copia de una playlist o de toda la sincronización.
     */
    private synchronized void fail(LibraryModel library, SyncedPlaylistModel playlist, Exception e) {
        // Read-modify-write of the failure list; the method is synchronized so two calls on this
        // service cannot lose each other's entries.
        List<LibraryFailureModel> failures = new ArrayList<>(this.repository.readFailures(library.id()));
        // A null message falls back to the exception's simple class name.
        failures.add(new LibraryFailureModel(playlist == null ? null : playlist.folder(),
                Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName())));
        this.repository.saveFailures(library.id(), failures);
    }

}
