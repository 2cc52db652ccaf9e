/*
 * Mirrors one collection (local music or videos) from its configured source folder onto a disk
 * folder or a phone, picking the phone target whenever the library has a phone set. start runs its
 * checks, claims the library id in the busy set, marks it running in the repository and queues run
 * on the async executor. run deletes target files that are no longer in the source, copies new or
 * changed files, and keeps saving a tracker of what it copied so a later run skips those files.
 * collection and status read the same tracker to report progress, and the busy set is shared by
 * start, the queries and run's finally block.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.LibraryRepository;
import com.talnonex.domain.enums.LibraryCollectionEnum;
import com.talnonex.domain.interfaces.LibraryCopierInterface;
import com.talnonex.domain.interfaces.MirrorTargetInterface;
import com.talnonex.domain.models.LibraryCollectionModel;
import com.talnonex.domain.models.LibraryFailureModel;
import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.LibraryModel;
import com.talnonex.domain.models.LibraryStatusModel;
import com.talnonex.domain.models.LocalFileModel;
import com.talnonex.domain.models.LocalInventoryModel;
import com.talnonex.domain.models.MirrorFileModel;
import com.talnonex.domain.models.MirrorTrackerModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.LibraryBusyException;
import com.talnonex.infra.exceptions.LibraryDisconnectedException;
import com.talnonex.infra.exceptions.LibraryUnavailableException;
import com.talnonex.infra.power.WakeLock;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.PlaylistUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Copies library collections to disks or phones. Each mirror saves its own tracker
 * so a restarted copy skips the files it already copied. */
public class MirrorLibraryService implements LibraryCopierInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(MirrorLibraryService.class);
    /**
     * Number of tracker changes (copies, failures or refreshed entries) after which the tracker
     * and failures are saved during the loop, so a run that dies between saves repeats only a few
     * files.
     */
    private static final int SAVE_EVERY = 5;
    /** Free space kept in reserve on top of each copied file. */
    private static final long FREE_SPACE_MARGIN = 16L * 1024 * 1024;

    private final LibraryRepository repository;
    private final SettingsService settingsService;
    private final LocalMusicService localMusicService;
    private final LocalIdentityService localIdentityService;
    private final VideoService videoService;
    private final MirrorDriveService mirrorDriveService;
    private final PhoneTargetService phoneTargetService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    private final WakeLock wakeLock;
    /**
     * Ids of libraries with a run queued or in progress; it is a concurrent set because start, the
     * status queries and the async run touch it from different threads.
     */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();

    public MirrorLibraryService(LibraryRepository repository, SettingsService settingsService,
                                LocalMusicService localMusicService, LocalIdentityService localIdentityService,
                                VideoService videoService, MirrorDriveService mirrorDriveService,
                                PhoneTargetService phoneTargetService, NotificationService notificationService,
                                AsyncExecutor asyncExecutor, WakeLock wakeLock) {
        this.repository = repository;
        this.settingsService = settingsService;
        this.localMusicService = localMusicService;
        this.localIdentityService = localIdentityService;
        this.videoService = videoService;
        this.mirrorDriveService = mirrorDriveService;
        this.phoneTargetService = phoneTargetService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
        this.wakeLock = wakeLock;
    }

    /** Summarizes a collection's source files and the status of each of its libraries. */
    @Override
    public LibraryCollectionModel collection(LibraryCollectionEnum collection, List<LibraryModel> libraries) {
        // An unset or missing source folder, or a read error that is only logged, leaves the empty
        // inventory, so every library then reports zero files.
        Optional<Path> source = configuredSource(collection);
        LocalInventoryModel inventory = new LocalInventoryModel(List.of(), 0, List.of());
        if (source.filter(Files::isDirectory).isPresent()) {
            try {
                inventory = inventory(collection, source.get());
            } catch (Exception exception) {
                LOGGER.warn("No se pudo leer la {} <{}>", collection.folder(), source.get(), exception);
            }
        }
        List<LocalFileModel> files = inventory.files();
        return new LibraryCollectionModel(collection, source.map(Path::toString).orElse(null),
                inventory.folders(), files.size(), files.stream().mapToLong(LocalFileModel::size).sum(),
                inventory.excluded(),
                libraries.stream().map(library -> status(library, files)).toList());
    }

    @Override
    public Optional<String> unavailable(LibraryModel library) {
        // The phone or disk target decides this, and an empty result means the library can be
        // copied now.
        return target(library).unavailable(library);
    }

    @Override
    public boolean busy(String libraryId) {
        return busy.contains(libraryId);
    }

    @Override
    public boolean start(LibraryModel library) {
        // The checks run in this order: target availability, then source folder (source throws if
        // it is unset or gone), then overlap, then the busy claim, so a failed check never leaves
        // the id in busy.
        unavailable(library).ifPresent(reason -> {
            throw new LibraryUnavailableException(reason);
        });
        Path source = source(library.collection());
        // A disk target must not be inside the source folder or contain it.
        if (library.phone() == null && overlaps(Path.of(library.path()), source)) {
            throw new LibraryUnavailableException("<%s> está dentro de la %s o la contiene"
                    .formatted(library.path(), library.collection().folder()));
        }
        // add returns false when the id is already present; because the set is concurrent, two
        // simultaneous starts cannot both pass.
        if (!busy.add(library.id())) {
            throw new LibraryBusyException(library.name());
        }
        repository.markRunning(library.id());
        // start returns as soon as run is queued; errors inside run reach the user only through
        // saved failures and notifications.
        asyncExecutor.run(() -> run(library, source));
        return true;
    }

    /**
     * Builds the manifest that run writes to LOCAL targets, one entry per song with its path, ID,
     * local folder, title, artist and duration.
     */
    private List<LibraryManifestFileModel> manifest() {
        return localMusicService.songs(false).stream()
                // Only songs with an ID go into the manifest.
                .filter(song -> song.id() != null)
                .map(song -> new LibraryManifestFileModel(song.path(), song.id(), PlaylistUtils.localFolder(song.path()),
                        song.title(), song.artist(), song.duration()))
                .toList();
    }

    private void run(LibraryModel library, Path source) {
        LOGGER.info("Copiando la biblioteca <{}> de <{}> en <{}>...", library.name(), source, describe(library));
        long start = System.currentTimeMillis();
        MirrorTargetInterface target = target(library);
        List<LibraryFailureModel> failures = new ArrayList<>();
        // Clearing the failures first keeps status from showing the previous run's failures while
        // this run is going.
        repository.saveFailures(library.id(), List.of());
        // Held for the whole run and released in the finally block, including on early returns.
        wakeLock.acquire();

        try {
            if (library.collection() == LibraryCollectionEnum.LOCAL) {
                // Runs before the inventory and manifest are read, so both see the result.
                localIdentityService.assignNew();
            }
            List<LocalFileModel> files = inventory(library.collection(), source).files();
            // An empty LOCAL inventory would make deleteExtras remove every file on the target, so
            // the run aborts first; an empty video collection still goes ahead and empties the
            // target.
            if (files.isEmpty() && library.collection() == LibraryCollectionEnum.LOCAL)  {
                throw new LibraryUnavailableException("<%s> no tiene canciones, no se copia ni se borra nada".formatted(source));
            }
            target.createFolder(library, "");
            // Keys are lowercased paths, so source files that differ only in case collapse into
            // one and the first is kept; LinkedHashMap keeps the inventory order for copying.
            Map<String, LocalFileModel> wanted = files.stream()
                    .collect(Collectors.toMap(this::key, Function.identity(), (first, model) -> first, LinkedHashMap::new));
            // Copied into a mutable map because deleteExtras removes the entries it deletes.
            Map<String, MirrorFileModel> onTarget = new HashMap<>(target.list(library));
            Map<String, LocalFileModel> tracked = new LinkedHashMap<>();
            MirrorTrackerModel before = repository.readMirrorTracker(library.id());
            // Tracker entries for files no longer in the source are dropped, so the saved tracker
            // shrinks with the source.
            for (LocalFileModel file : before.files()) {
                if (wanted.containsKey(key(file))) {
                    tracked.put(key(file), file);
                }
            }
            deleteExtras(library, target, wanted, onTarget);
            // Seeded with every folder above the existing target files, so copy creates each
            // folder at most once; the key "a/b/c.mp3" adds "a" and "a/b".
            Set<String> folders = new HashSet<>();
            onTarget.keySet().forEach(path -> addFolders(folders, path));
            // Read once; copy then lowers this estimate locally by each copied file's size instead
            // of asking the target again.
            long free = target.usableSpace(library);
            boolean disconnected = false;
            int copied = 0;
            int unsaved = 0;
            for (LocalFileModel file : wanted.values()) {
                // Checked before every file so cancelling stops the copy promptly.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                String key = key(file);
                MirrorFileModel copy = onTarget.get(key);
                LocalFileModel previous = tracked.get(key);
                // A source file changed since the last copy is copied again.
                boolean sameSource = previous == null
                        || (previous.size() == file.size() && previous.modified() == file.modified());

                // Skipped files only count toward a save when their tracker entry actually
                // changes, so an unchanged library triggers no periodic saves.
                if (copy != null && copy.size() == file.size() && sameSource) {
                    if (!file.equals(previous)) {
                        unsaved++;
                    }
                    tracked.put(key, file);
                } else {
                    try {
                        free = copy(library, target, source, file, folders, free);
                        tracked.put(key, file);
                        copied++;
                        unsaved++;
                        LOGGER.info("<{}> copiado en la biblioteca <{}>", file.path(), library.name());
                    } catch (LibraryUnavailableException exception) {
                        LOGGER.error("Copia de la biblioteca <{}> detenida", library.name(), exception);
                        failures.add(new LibraryFailureModel(file.path(), exception.getMessage()));
                        disconnected = disconnected(library, target, exception);
                        break;
                    } catch (Exception exception) {
                        LOGGER.warn("No se pudo copiar <{}> en la biblioteca <{}>", file.path(), library.name(), exception);
                        failures.add(new LibraryFailureModel(file.path(), Objects.requireNonNullElse(exception.getMessage(), exception.getClass().getSimpleName())));
                        unsaved++;
                        if (disconnected(library, target, exception)) {
                            disconnected = true;
                            break;
                        }
                    }
                }

                if (unsaved >= SAVE_EVERY) {
                    save(library, tracked, failures);
                    unsaved = 0;
                }
            }

            // The final save also runs after a break or an interrupt, so progress up to the stop
            // is kept.
            save(library, tracked, failures);
            // Returning here skips folder cleanup, the manifest, finish and markFinished, so the
            // repository still has the library running and it can resume later.
            if (disconnected) {
                LOGGER.warn("Copia de la biblioteca <{}> detenida {}, se reanuda cuando su disco o teléfono vuelva a estar disponible", library.name(), AppUtils.elapsedTime(start));
                notify(library, "El espejo %s se detuvo".formatted(library.name()), "Se reanuda cuando su disco o teléfono vuelva a estar disponible");
                return;
            }
            // Folder cleanup is skipped after an interrupt, since deleteExtras may have stopped
            // partway.
            if (!Thread.currentThread().isInterrupted()) {
                target.deleteEmptyFolders(library);
            }
            if (library.collection() == LibraryCollectionEnum.LOCAL) {
                target.manifest(library, manifest());
            }
            target.finish(library);
            // An interrupted run still called finish above, but it returns without markFinished so
            // the library stays marked running.
            if (Thread.currentThread().isInterrupted()) {
                LOGGER.warn("Copia de la biblioteca <{}> interrumpida {}, se reanuda cuando su disco o teléfono vuelva a estar disponible", library.name(), AppUtils.elapsedTime(start));
                return;
            }

            repository.markFinished(library.id());
            LOGGER.info("Biblioteca <{}> copiada: <{}> archivos, <{}> copiados ahora, <{}> fallidos {}", library.name(), files.size(), copied, failures.size(), AppUtils.elapsedTime(start));
            // No notification when nothing failed and the tracker did not change.
            if (failures.isEmpty() && before.equals(repository.readMirrorTracker(library.id()))) {
                return;
            }
            notify(library, "El espejo %s se actualizó".formatted(library.name()), "%d archivos, %d copiados ahora, %d fallidos".formatted(files.size(), copied, failures.size()));
        } catch (Exception exception) {
            LOGGER.error("La copia de la biblioteca <{}> falló {}", library.name(), AppUtils.elapsedTime(start), exception);
            failures.add(new LibraryFailureModel(null, Objects.requireNonNullElse(exception.getMessage(), exception.getClass().getSimpleName())));
            repository.saveFailures(library.id(), failures);
            // A disconnected library stays marked as running so the copy can resume.
            if (!disconnected(library, target, exception)) {
                repository.markFinished(library.id());
            }
            notify(library, "El espejo %s falló".formatted(library.name()), exception.getMessage());
        } finally {
            wakeLock.release();
            busy.remove(library.id());
        }
    }

    /** Links the notification to the collection's page under "#mirrors". */
    private void notify(LibraryModel library, String title, String body) {
        notificationService.send(title, body, "#mirrors/%s".formatted(library.collection().path()));
    }

    /**
     * True when the exception says so or when the target now reports itself unavailable, which
     * covers errors that only show up as a lost target.
     */
    private boolean disconnected(LibraryModel library, MirrorTargetInterface target, Exception exception) {
        return exception instanceof LibraryDisconnectedException || target.unavailable(library).isPresent();
    }

    /** Deletes target files that are no longer in the source, stopping when interrupted. */
    private void deleteExtras(LibraryModel library, MirrorTargetInterface target,
                              Map<String, LocalFileModel> wanted, Map<String, MirrorFileModel> onTarget) {
        // Iterates a snapshot because entries are removed from onTarget inside the loop.
        for (Map.Entry<String, MirrorFileModel> entry : List.copyOf(onTarget.entrySet())) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (wanted.containsKey(entry.getKey())) {
                continue;
            }
            // Deletes by the target's own path, which may differ in case from the lowercase key.
            target.deleteFile(library, entry.getValue().path());
            // Keeps onTarget in step so folder seeding and the skip check in run ignore deleted
            // files.
            onTarget.remove(entry.getKey());
        }
    }

    /**
     * Returns the lowered free-space estimate. Example: "Rock/Album/01.mp3" gives the folder
     * "Rock/Album", which is looked up as "rock/album"; if it is absent, it is created with its
     * original case and "rock" and "rock/album" are recorded. slash > 0 skips top-level files.
     */
    private long copy(LibraryModel library, MirrorTargetInterface target, Path source, LocalFileModel file, Set<String> folders, long free) throws IOException {
        if (free < file.size() + FREE_SPACE_MARGIN) {
            throw new LibraryUnavailableException("<%s> no tiene espacio para <%s>".formatted(library.name(), file.path()));
        }
        int slash = file.path().lastIndexOf('/');
        if (slash > 0) {
            String folder = file.path().substring(0, slash);
            if (!folders.contains(folder.toLowerCase(Locale.ROOT))) {
                target.createFolder(library, folder);
                addFolders(folders, file.path().toLowerCase(Locale.ROOT));
            }
        }
        target.copy(library, source.resolve(file.path()), file.path());
        // Only the file size is subtracted; the margin is checked again against the next file.
        return free - file.size();
    }

    /**
     * Adds every prefix that ends just before a '/', never the last segment; the loop stops when
     * indexOf gives -1, or 0 for a leading slash.
     */
    private void addFolders(Set<String> folders, String path) {
        for (int slash = path.indexOf('/'); slash > 0; slash = path.indexOf('/', slash + 1)) {
            folders.add(path.substring(0, slash));
        }
    }

    /**
     * Stores immutable snapshots, since run keeps changing tracked and failures after the save.
     */
    private void save(LibraryModel library, Map<String, LocalFileModel> tracked, List<LibraryFailureModel> failures) {
        repository.saveMirrorTracker(library.id(), new MirrorTrackerModel(List.copyOf(tracked.values())));
        repository.saveFailures(library.id(), List.copyOf(failures));
    }

    /**
     * LOCAL inventories come from the music service with their folder count and exclusions; videos
     * come from the video service's list, ignoring source, with the video name as the path and no
     * folders or exclusions.
     */
    private LocalInventoryModel inventory(LibraryCollectionEnum collection, Path source) throws IOException {
        if (collection == LibraryCollectionEnum.LOCAL) {
            return localMusicService.inventory(source);
        }
        List<LocalFileModel> files = videoService.files().stream()
                .map(video -> new LocalFileModel(video.name(), video.size(), video.modifiedAt()))
                .toList();
        return new LocalInventoryModel(files, 0, List.of());
    }

    /**
     * Files count as copied only when the tracker holds an equal entry, so a changed size or
     * modified time counts as pending; for example, 10 files with 7 matching give 7 copied and 3
     * pending.
     */
    private LibraryStatusModel status(LibraryModel library, List<LocalFileModel> files) {
        // Files whose current version is in the tracker count as copied.
        Set<LocalFileModel> tracked = new HashSet<>(repository.readMirrorTracker(library.id()).files());
        List<LocalFileModel> copied = files.stream().filter(tracked::contains).toList();
        Optional<String> unavailable = unavailable(library);
        return new LibraryStatusModel(library.id(), library.name(), library.collection(), library.path(), library.phone(),
                library.phone() == null ? null : phoneTargetService.phoneName(library),
                unavailable.isEmpty(), unavailable.orElse(null), busy.contains(library.id()), repository.wasRunning(library.id()),
                files.size(), copied.size(), files.size()-copied.size(), files.stream().mapToLong(LocalFileModel::size).sum(),
                copied.stream().mapToLong(LocalFileModel::size).sum(),
                null, repository.readFailures(library.id())
        );
    }

    private String key(LocalFileModel file) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale is, so keys match
        // between runs.
        return file.path().toLowerCase(Locale.ROOT);
    }

    private MirrorTargetInterface target(LibraryModel library) {
        return library.phone() != null ? phoneTargetService : mirrorDriveService;
    }

    private String describe(LibraryModel library) {
        // Only used in the log line at the start of run.
        return library.phone() != null
                ? "la carpeta %s del teléfono %s".formatted(library.collection().id(), library.phone())
                : library.path();
    }

    private Optional<Path> configuredSource(LibraryCollectionEnum collection) {
        String folder = collection == LibraryCollectionEnum.LOCAL
                ? settingsService.read().localMusicFolder()
                : settingsService.read().videoFolder();
        // Made absolute and normalized so the overlap check and logs compare real folder paths;
        // empty when the setting is null.
        return Optional.ofNullable(folder).map(path -> Path.of(path).toAbsolutePath().normalize());
    }

    private Path source(LibraryCollectionEnum collection) {
        Path source = configuredSource(collection).orElseThrow(() -> new LibraryUnavailableException("no hay %s configurada en los ajustes".formatted(collection.folder())));
        if (!Files.isDirectory(source)) {
            throw new LibraryUnavailableException("la %s <%s> ya no existe".formatted(collection.folder(), source));
        }
        return source;
    }

    private boolean overlaps(Path first, Path second) {
        Path one = first.toAbsolutePath().normalize();
        Path other = second.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/music/backup" overlaps "/music" but
        // "/music2" does not.
        return one.startsWith(other) || other.startsWith(one);
    }
}
