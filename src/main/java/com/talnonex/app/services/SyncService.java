/*
 * Mirrors an account's genre playlists into per-playlist MP3 folders under the configured music
 * folder, using yt-dlp to fetch audio and covers and ffmpeg/ffprobe to normalize, encode, tag and
 * inspect files, while SyncRepository keeps the manifest of synced songs, the recorded failures,
 * the last root and a cached probe digest per file. start() and check() share the playlistService
 * monitor and the busy flag, so only one synchronization or integrity check runs at a time. Each
 * hands its work to asyncExecutor, and both clear the flags when they finish. A run relocates old
 * folders, drops playlists that are no longer genre playlists, and calls prepare() for each
 * remaining playlist to reconcile disk with the manifest and plan download and retag jobs. The
 * jobs then run in parallel, bounded by the download, encode and probe semaphores, and record()
 * and fail() serialize the manifest writes the jobs make.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.SyncRepository;
import com.talnonex.app.repositories.YouTubeRepository;
import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.dtos.FfprobeDto;
import com.talnonex.domain.dtos.FfprobeStreamDto;
import com.talnonex.domain.dtos.LoudnormDto;
import com.talnonex.domain.enums.PlaylistKindEnum;
import com.talnonex.domain.enums.VideoAvailabilityEnum;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.PlaylistModel;
import com.talnonex.domain.models.SyncFailureModel;
import com.talnonex.domain.models.SyncFileDetailsModel;
import com.talnonex.domain.models.SyncIntegrityIssueModel;
import com.talnonex.domain.models.SyncIntegrityModel;
import com.talnonex.domain.models.SyncPlaylistDetailsModel;
import com.talnonex.domain.models.SyncPlaylistStatusModel;
import com.talnonex.domain.models.SyncSongDetailsModel;
import com.talnonex.domain.models.SyncStatusModel;
import com.talnonex.domain.models.SyncedPlaylistModel;
import com.talnonex.domain.models.SyncedSongModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.async.ExecutorBuilder;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.infra.exceptions.SyncBusyException;
import com.talnonex.infra.exceptions.SyncUnavailableException;
import com.talnonex.infra.power.WakeLock;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.ExplorerUtils;
import com.talnonex.utils.FileNameUtils;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.ProcessUtils;
import com.talnonex.utils.YouTubeMusicUtils;
import com.talnonex.utils.YouTubeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes the account's genre playlists into local <MP3> folders: each playlist becomes a
 * folder named after it, and each song an <MP3> file loudness-normalized and tagged with the
 * owning playlist's title as its album and the channel's title as its artist. Files on disk
 * whose songs the account doesn't list anymore are deleted, and untracked files are adopted back
 * by their embedded video id or their file name before anything new is downloaded.
 */
public class SyncService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncService.class);
    /**
     * Link attached to every notification that run() and runCheck() send.
     */
    private static final String LINK = "#downloads/songs";
    /**
     * Scratch root for downloads; each download works in its own random subfolder, and run() wipes
     * the whole folder first, so leftovers of an interrupted run don't pile up.
     */
    private static final Path WORK_FOLDER = AppConstants.HOME_DIR.resolve("downloads");
    /**
     * Filled with the video id and passed to yt-dlp after "--".
     */
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=%s";
    private static final String LOUDNORM = "loudnorm=I=-12:TP=-1:LRA=11";
    /**
     * Crops to a square whose side is the smaller dimension, centered by ffmpeg's default offsets;
     * a 1280x720 thumbnail becomes 720x720.
     */
    private static final String SQUARE_COVER = "crop='min(iw,ih)':'min(iw,ih)'";
    private static final String AUDIO_BITRATE = "192k";
    private static final String SAMPLE_RATE = "44100";
    private static final String SONG_EXTENSION = ".mp3";
    /**
     * ffmpeg writes "Name.mp3.part" beside the target, and the result is moved over the target, so
     * a half-written file never carries the .mp3 name; deletePartials() clears leftovers.
     */
    private static final String PART_EXTENSION = ".part";
    private static final String COVER_EXTENSION = ".jpg";
    private static final String TOPIC_SUFFIX = " - Topic";
    /**
     * Custom tag holding the video id, written by metadata(); adopt() uses it to map untracked
     * files back to their videos and probe() reports whether it is present.
     */
    private static final String VIDEO_ID_TAG = "CVID";
    /**
     * Written only when a loudness correction was applied; normalized() matches the key ignoring
     * case and the value exactly.
     */
    private static final String NORMALIZATION_TAG = "CNORM";
    private static final String NORMALIZATION_VALUE = "I=-12 TP=-1";
    /**
     * Items with these availabilities are dropped by wanted(), so they are neither downloaded nor
     * counted as pending.
     */
    private static final Set<VideoAvailabilityEnum> UNAVAILABLE = Set.of(
            VideoAvailabilityEnum.DELETED,
            VideoAvailabilityEnum.PRIVATE
    );
    /**
     * Matched with find() against the message of a failed cookieless yt-dlp run; only a match
     * anywhere in the text, such as "Sign in to confirm", triggers the retry with the session's
     * cookies.
     */
    private static final Pattern ACCOUNT_REQUIRED = Pattern.compile("sign in|premium|members", Pattern.CASE_INSENSITIVE);
    /**
     * Written inside the download's work folder, which is why findAudio() must skip it.
     */
    private static final String COOKIES_FILE = "cookies.txt";
    /**
     * Caps concurrent yt-dlp processes, independently of how many encodes run.
     */
    private static final int DOWNLOAD_SLOTS = 4;
    /**
     * Upper bounds handed to ProcessUtils.run for a download, an encode or loudness measurement,
     * and a tag rewrite or probe.
     */
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(30);
    private static final Duration ENCODE_TIMEOUT = Duration.ofMinutes(15);
    private static final Duration TAGS_TIMEOUT = Duration.ofMinutes(2);

    private final SyncRepository repository;
    private final YouTubeRepository youTubeRepository;
    private final SettingsService settingsService;
    private final PlaylistService playlistService;
    private final MediaToolsService mediaToolsService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    private final WakeLock wakeLock;
    /**
     * Held only around fetch(), so a finished download frees its slot before it waits to encode.
     */
    private final Semaphore downloads = new Semaphore(DOWNLOAD_SLOTS);
    /**
     * One slot per processor minus one, but at least one: 8 processors give 7 slots and 1
     * processor gives 1. The semaphore is shared by encode() (including its loudness measurement)
     * and retag().
     */
    private final Semaphore encodes = new Semaphore(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    /**
     * Bounds only the ffprobe runs made by fileDetails(); the probes in adopt() run one at a time
     * within prepare().
     */
    private final Semaphore probes = new Semaphore(Math.max(1, Runtime.getRuntime().availableProcessors()));
    /**
     * True while either a synchronization or an integrity check runs; claimed with compareAndSet
     * in start() and check() and cleared in the finally of run() and runCheck().
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Distinguishes a check from a synchronization while busy is set; status() reports syncing
     * only when busy is set and this flag isn't.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);

    public SyncService(SyncRepository repository, YouTubeRepository youTubeRepository, SettingsService settingsService,
                       PlaylistService playlistService, MediaToolsService mediaToolsService, NotificationService notificationService,
                       AsyncExecutor asyncExecutor, WakeLock wakeLock) {
        this.repository = repository;
        this.youTubeRepository = youTubeRepository;
        this.settingsService = settingsService;
        this.playlistService = playlistService;
        this.mediaToolsService = mediaToolsService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
        this.wakeLock = wakeLock;
    }

    /**
     * Builds the sync view with every genre playlist and the quota a synchronization costs.
     */
    public SyncStatusModel status() {
        // Unlike root(), a missing setting yields a null root here instead of an error, and
        // playlistStatus() then counts no song as downloaded.
        var musicFolder = settingsService.read().musicFolder();
        var root = musicFolder == null ? null : Path.of(musicFolder);
        // The full list is kept because the quota cost includes listing every playlist, not only
        // the genre ones.
        var all = playlistService.list();
        var genres = all.stream()
                .filter(playlist -> playlist.kind() == PlaylistKindEnum.GENRE)
                .toList();

        var playlists = genres.stream()
                .map(playlist -> playlistStatus(playlist, root))
                .toList();
        // Read once so both flags of the model reflect the same read of checking.
        var checking = this.checking.get();

        // The integrity report is null until a check has been saved; failures are those of the
        // last run.
        return new SyncStatusModel(busy.get() && !checking, checking, musicFolder, playlists,
                repository.readFailures(), quotaCost(all, genres), repository.readIntegrity().orElse(null));
    }

    /**
     * Builds the detail view of one genre playlist, probing its songs' files in parallel.
     * Playlists that aren't genre playlists are refused.
     */
    public SyncPlaylistDetailsModel details(String playlistId) {
        // Throws when the music folder isn't configured or isn't a directory.
        var root = root();
        // A playlist that exists but isn't a genre playlist gets the same NotFoundException as an
        // unknown id.
        var playlist = playlistService.list().stream()
                .filter(found -> found.id().equals(playlistId) && found.kind() == PlaylistKindEnum.GENRE)
                .findFirst()
                .orElseThrow(NotFoundException::new);
        // A playlist never synced gets an empty manifest with a null folder, and songDetails()
        // then reports each of its songs as not on disk.
        var synced = repository.readPlaylist(playlist.id())
                .orElse(new SyncedPlaylistModel(playlist.id(), null, List.of()));
        // Keeps the first entry when a video id repeats, so toMap doesn't throw on duplicates.
        var byVideo = synced.songs().stream()
                .collect(Collectors.toMap(SyncedSongModel::videoId, song -> song, (first, duplicate) -> first));

        // The executor lives only for this request; every future is joined before the block closes
        // it.
        try (var probes = ExecutorBuilder.build("probe")) {
            // Items come from playlistService.read(), not a refresh, and wanted() removes repeats
            // and unavailable videos before each song is probed on its own task.
            var songs = wanted(playlistService.read(playlist.id()).items()).stream()
                    .map(item -> probes.submit(() -> songDetails(root, synced, item, byVideo.get(item.videoId()))))
                    .toList();

            // Futures are joined in item order, so the songs keep the playlist's order; the first
            // failed future aborts the view with a BusinessException from join().
            return new SyncPlaylistDetailsModel(playlistStatus(playlist, root), songs.stream()
                    .map(this::join)
                    .toList());
        }
    }

    /**
     * Requests the asynchronous integrity check of every synced song: <ffprobe> opens each file
     * on disk and the ones it can't read are recorded. The full synchronization holds the same
     * lock and refuses to start while the check runs.
     */
    public void check() {
        // Same monitor as start(), so the validation and the busy claim of a check and of a
        // synchronization can't interleave.
        synchronized (playlistService) {
            var root = root();

            if (!mediaToolsService.ready()) {
                throw new SyncUnavailableException("las herramientas multimedia aún no están instaladas");
            }

            // The claim comes after the validation, so a refused request leaves busy untouched; a
            // running check or synchronization makes this fail.
            if (!busy.compareAndSet(false, true)) {
                throw new SyncBusyException();
            }

            // Set before the task is handed off, so status() shows a check, not a synchronization,
            // from the first moment; runCheck() clears both flags.
            checking.set(true);
            asyncExecutor.run(() -> runCheck(root));
        }
    }

    public boolean running() {
        // Also true while an integrity check runs.
        return busy.get();
    }

    /**
     * Returns the folder the last synchronization wrote to, which can differ from the configured
     * music folder while the synchronized playlists haven't been moved there yet.
     */
    public Optional<Path> syncedRoot() {
        // The repository holds no root until a synchronization has recorded one, which yields an
        // empty result.
        return Optional.ofNullable(repository.readRoot()).map(Path::of);
    }

    public List<SyncedPlaylistModel> synced() {
        return repository.readPlaylists();
    }

    /**
     * Requests the asynchronous synchronization of every genre playlist. Synchronizations are
     * freely repeatable: only the songs missing on disk are downloaded, and removed ones are
     * cleaned from disk.
     */
    public void start() {
        synchronized (playlistService) {
            var root = root();

            if (!mediaToolsService.ready()) {
                throw new SyncUnavailableException("las herramientas multimedia aún no están instaladas");
            }

            if (!busy.compareAndSet(false, true)) {
                throw new SyncBusyException();
            }

            // Persisted before the run starts so that, after a shutdown mid-run, resume() finds
            // it; only a complete run that wasn't interrupted clears it with markFinished().
            repository.markRunning();
            asyncExecutor.run(() -> run(root));
        }
    }

    /**
     * Opens the configured music folder in the file explorer.
     */
    public void openMusicFolder() {
        // root() refuses a missing or unconfigured folder before the explorer is asked to open it.
        ExplorerUtils.open(root());
    }

    /**
     * Opens one playlist's folder in the file explorer. The folder only exists after the
     * playlist's first synchronization, so earlier requests are refused.
     */
    public void openPlaylistFolder(String playlistId) {
        // Throws NotFoundException when the manifest has no entry for the playlist.
        var folder = playlistFolder(playlistId);

        if (!Files.isDirectory(folder)) {
            throw new SyncUnavailableException("la carpeta <%s> no existe".formatted(folder));
        }

        ExplorerUtils.open(folder);
    }

    /**
     * Selects one song's <MP3> file in the file explorer. The file only exists after its
     * playlist's synchronization, so missing songs are refused.
     */
    public void showSong(String playlistId, String videoId) {
        // Both an unsynced playlist and a video absent from its manifest end in NotFoundException.
        var song = repository.readPlaylist(playlistId)
                .stream()
                .flatMap(synced -> synced.songs().stream())
                .filter(found -> found.videoId().equals(videoId))
                .findFirst()
                .orElseThrow(NotFoundException::new);
        // The manifest's folder is resolved against the configured root, not the one the last run
        // wrote to.
        var file = playlistFolder(playlistId).resolve(song.file());

        if (!Files.isRegularFile(file)) {
            throw new SyncUnavailableException("la canción <%s> no está en disco".formatted(file));
        }

        ExplorerUtils.select(file);
    }

    /**
     * Resumes the synchronization interrupted by the last shutdown. When it can't start yet, the
     * resume is skipped and logged.
     */
    public void resume() {
        // The flag is set by markRunning() and cleared by markFinished(), so it stays set after a
        // run that stopped before finishing.
        if (!repository.wasRunning()) {
            return;
        }

        // When start() refuses with a BusinessException, markRunning() hasn't run again and the
        // stored flag is left as it was, so the next startup tries once more.
        try {
            start();
            LOGGER.info("Reanudando la sincronización interrumpida por el último apagado");
        } catch (BusinessException e) {
            LOGGER.warn("La sincronización interrumpida por el último apagado todavía no se puede reanudar: {}", e.getMessage());
        }
    }

    private Path root() {
        // Shared guard for every action that touches disk: the folder must be configured and must
        // already exist as a directory.
        var musicFolder = settingsService.read().musicFolder();

        if (musicFolder == null) {
            throw new SyncUnavailableException("no hay carpeta de música configurada en los ajustes");
        }

        var root = Path.of(musicFolder);

        if (!Files.isDirectory(root)) {
            throw new SyncUnavailableException("la carpeta de música <%s> no existe".formatted(root));
        }

        return root;
    }

    private Path playlistFolder(String playlistId) {
        // The folder name comes from the manifest, which may differ from the sanitized title until
        // the next run renames it.
        var playlist = repository.readPlaylist(playlistId).orElseThrow(NotFoundException::new);

        return root().resolve(playlist.folder());
    }

    private void runCheck(Path root) {
        LOGGER.info("Verificando la integridad de las canciones de <{}>...", root);
        // Start time used only for the elapsed-time log and notification text.
        var start = System.currentTimeMillis();

        // Held for the whole check and released in the finally block, whatever the outcome.
        wakeLock.acquire();

        try {
            // Titles come from the cached list; a playlist missing from it leaves a null title in
            // its issues.
            var titles = playlistService.list().stream()
                    .collect(Collectors.toMap(PlaylistModel::id, PlaylistModel::title, (first, duplicate) -> first));
            // Tasks add issues concurrently, so the list is synchronized.
            var issues = Collections.<SyncIntegrityIssueModel>synchronizedList(new ArrayList<>());
            // Counts only files for which fileDetails() returned; files whose read threw are
            // reported as issues but not counted.
            var checked = new AtomicInteger();

            // issues and checked are read only after this block has closed the executor.
            try (var reads = ExecutorBuilder.build("check")) {
                for (var playlist : repository.readPlaylists()) {
                    for (var song : playlist.songs()) {
                        // Files missing from disk are neither counted nor reported as issues.
                        var file = root.resolve(playlist.folder()).resolve(song.file());

                        if (!Files.isRegularFile(file)) {
                            continue;
                        }

                        reads.execute(() -> {
                            try {
                                // Returns the cached digest when the file's modification time and
                                // size are unchanged, so a repeated check probes only rewritten
                                // files.
                                var details = fileDetails(file);

                                checked.incrementAndGet();

                                // A non-null error covers a failed probe and a file without an
                                // audio stream or positive duration.
                                if (details.error() != null) {
                                    issues.add(new SyncIntegrityIssueModel(playlist.playlistId(),
                                            titles.get(playlist.playlistId()), song.videoId(), song.file(), details.error()));
                                }
                            } catch (InterruptedException e) {
                                // An interrupted task restores the interrupt flag and records
                                // nothing for its song.
                                Thread.currentThread().interrupt();
                            } catch (Exception e) {
                                // A song that can't be read is recorded as an issue instead of
                                // aborting the other songs.
                                issues.add(new SyncIntegrityIssueModel(playlist.playlistId(),
                                        titles.get(playlist.playlistId()), song.videoId(), song.file(), e.getMessage()));
                            }
                        });
                    }
                }
            }

            // Sorted by playlist title, with a null title treated as empty so it sorts first, then
            // by file name.
            var sorted = issues.stream()
                    .sorted(Comparator.comparing((SyncIntegrityIssueModel issue) -> Objects.requireNonNullElse(issue.playlistTitle(), ""))
                            .thenComparing(SyncIntegrityIssueModel::file))
                    .toList();

            // Replaces the previously saved report, stamped with the finish time.
            repository.saveIntegrity(new SyncIntegrityModel(System.currentTimeMillis(), checked.get(), sorted));
            LOGGER.info("Integridad de <{}> canciones verificada, <{}> no se pueden leer {}", checked.get(), sorted.size(), AppUtils.elapsedTime(start));
            notificationService.send("La verificación de integridad terminó", "%d canciones leídas, %d no se pueden leer"
                    .formatted(checked.get(), sorted.size()), LINK);
        } catch (Exception e) {
            // A failure outside the per-song tasks discards the whole report; the previous one
            // stays saved.
            LOGGER.error("No se pudo verificar la integridad de la carpeta de música {}", AppUtils.elapsedTime(start), e);
            notificationService.send("La verificación de integridad falló", e.getMessage(), LINK);
        } finally {
            // Releasing here lets a new synchronization or check start once this one ends, whether
            // it succeeded or failed.
            wakeLock.release();
            checking.set(false);
            busy.set(false);
        }
    }

    private void run(Path root) {
        LOGGER.info("Sincronizando las playlists de género en <{}>...", root);
        var start = System.currentTimeMillis();

        // Failures are per run, so the previous run's list is cleared before anything can fail.
        repository.saveFailures(List.of());
        // Work folders left by an interrupted run are wiped before the first download creates a
        // new one.
        deleteFolder(WORK_FOLDER);
        wakeLock.acquire();

        try {
            // Moving earlier folders comes first so the following steps find songs already on disk
            // under the new root.
            relocate(root);
            // Refreshes the list from the account rather than using the cached one.
            var playlists = playlistService.refreshPlaylists().stream()
                    .filter(playlist -> playlist.kind() == PlaylistKindEnum.GENRE)
                    .toList();
            // Playlists that stopped being genre playlists lose their folders before any new file
            // is planned.
            removeDropped(root, playlists);
            var jobs = new ArrayList<Runnable>();

            // Playlists are prepared one after another; one that throws is recorded with no song
            // and the others still get their jobs.
            for (var playlist : playlists) {
                try {
                    jobs.addAll(prepare(root, playlist));
                } catch (Exception e) {
                    LOGGER.error("No se pudo preparar la sincronización de la playlist <{}>", playlist.title(), e);
                    fail(playlist, null, e);
                }
            }

            LOGGER.info("Sincronización planificada: {} playlists, {} canciones por descargar o etiquetar", playlists.size(), jobs.size());

            // The executor starts every job, but actual parallelism is limited by the semaphores
            // inside download() and retag().
            try (var tasks = ExecutorBuilder.build("sync")) {
                for (var job : jobs) {
                    tasks.execute(job);
                }
            }

            // An interrupted run returns without markFinished(), so resume() restarts it at the
            // next startup; the finally block still clears busy.
            if (Thread.currentThread().isInterrupted()) {
                LOGGER.warn("Sincronización interrumpida {}, se reanuda en el siguiente arranque", AppUtils.elapsedTime(start));
                return;
            }

            repository.markFinished();
            LOGGER.info("Sincronización terminada {}", AppUtils.elapsedTime(start));
            // The failure count is read back from the repository, so it includes the per-song
            // failures the jobs recorded.
            notificationService.send("La sincronización terminó", "%d playlists de género, %d fallos"
                    .formatted(playlists.size(), repository.readFailures().size()), LINK);
        } catch (Exception e) {
            LOGGER.error("La sincronización falló {}", AppUtils.elapsedTime(start), e);
            // A failure of the run itself is recorded with neither playlist nor song.
            fail(null, null, e);
            notificationService.send("La sincronización falló", e.getMessage(), LINK);
        } finally {
            wakeLock.release();
            busy.set(false);
        }
    }

    /**
     * Records the root every playlist lands in, moving previous runs' folders with it when the
     * configured music folder has changed, so songs already on disk aren't downloaded again.
     */
    private void relocate(Path root) throws IOException {
        // No root is stored before the first synchronization, and then nothing is moved.
        var stored = repository.readRoot();

        if (stored != null && !Path.of(stored).equals(root)) {
            var previous = Path.of(stored);

            // When the old folder is gone nothing can be moved, and prepare() will find no files
            // and plan fresh downloads.
            if (Files.isDirectory(previous)) {
                LOGGER.info("Moviendo las playlists sincronizadas de <{}> a <{}>...", previous, root);
                var start = System.currentTimeMillis();

                for (var playlist : repository.readPlaylists()) {
                    // Only folders named in the manifest move; anything else in the old root stays
                    // there.
                    moveFolder(previous.resolve(playlist.folder()), root.resolve(playlist.folder()));
                }

                LOGGER.info("Playlists sincronizadas movidas a <{}> {}", root, AppUtils.elapsedTime(start));
            } else {
                LOGGER.warn("La carpeta de música anterior <{}> ya no existe, sus canciones se descargarán de nuevo en <{}>", previous, root);
            }
        }

        // Saved whether or not anything moved, so syncedRoot() names the folder this run writes
        // to.
        repository.saveRoot(root.toString());
    }

    private void moveFolder(Path from, Path to) throws IOException {
        // A playlist whose old folder doesn't exist is skipped quietly.
        if (!Files.isDirectory(from)) {
            return;
        }

        Files.createDirectories(to.getParent());

        try {
            // A plain move fails with an IOException, for example when the target already exists
            // or when the two roots sit on different file stores, and the copy below takes over.
            Files.move(from, to);
            return;
        } catch (IOException e) {
            // The folder can't be moved in one step, so the tree is copied and deleted instead.
            LOGGER.info("La carpeta <{}> no se puede mover en un paso, copiándola a <{}>", from, to);
        }

        // Files.walk lists each directory before its contents, so folders are created before the
        // files copied into them.
        try (var content = Files.walk(from)) {
            for (var path : content.toList()) {
                // The relative part is resolved as a string, so source and target may belong to
                // different file-system providers.
                var target = to.resolve(from.relativize(path).toString());

                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Existing target files are overwritten, so the copy also completes into a
                    // target that partly existed.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        // The source tree goes only after the whole copy has succeeded; an exception above leaves
        // it in place.
        deleteFolder(from);
    }

    /**
     * Deletes folders of playlists the manifest still remembers but the account doesn't list
     * anymore as genre playlists.
     */
    private void removeDropped(Path root, List<PlaylistModel> playlists) {
        // Ids of the playlists that are still genre playlists on the account.
        var genres = playlists.stream()
                .map(PlaylistModel::id)
                .collect(Collectors.toSet());

        for (var synced : repository.readPlaylists()) {
            if (genres.contains(synced.playlistId())) {
                continue;
            }

            var folder = root.resolve(synced.folder());

            // deleteFolder() logs failures instead of throwing, hence the existence check that
            // follows.
            deleteFolder(folder);
            // A folder that could not be deleted keeps its entry, so a later pass tries again.
            if (Files.exists(folder)) {
                continue;
            }
            // The manifest entry goes only once the folder is gone.
            repository.removePlaylist(synced.playlistId());
            LOGGER.info("Carpeta <{}> borrada, su playlist ya no es una playlist de género de la cuenta", folder);
        }
    }

    /**
     * Brings one playlist's folder in line with the account's listing, records the songs kept
     * on disk and returns the download and retag jobs it needs.
     */
    private List<Runnable> prepare(Path root, PlaylistModel playlist) throws IOException {
        // Fetches the current items from the account; the other views read the cached ones.
        var items = playlistService.refreshItems(playlist.id());
        // A playlist synced for the first time starts from an empty manifest with no folder, and
        // folderName() then simply returns the sanitized title.
        var stored = repository.readPlaylist(playlist.id())
                .orElse(new SyncedPlaylistModel(playlist.id(), null, List.of()));
        var folderName = folderName(root, stored.folder(), FileNameUtils.sanitize(playlist.title()));
        var folder = root.resolve(folderName);
        // Songs still listed but now deleted or private are absent here but present in listed
        // below.
        var wanted = wanted(items);

        if (Files.isDirectory(folder)) {
            // Leftover .part files from interrupted encodes are removed before the folder is
            // scanned.
            deletePartials(folder);
        }

        // Built from every item, available or not, so a song whose video turned private keeps its
        // file instead of being deleted.
        var listed = items.stream()
                .map(PlaylistItemModel::videoId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        var kept = new ArrayList<SyncedSongModel>();

        // Songs the account doesn't list anymore lose their file, and songs whose file is gone
        // leave the manifest.
        for (var song : stored.songs()) {
            var file = folder.resolve(song.file());

            // A listed song whose file has vanished falls through both branches and silently
            // leaves the manifest, so it is downloaded again below.
            if (!listed.contains(song.videoId())) {
                deleteFile(file);
            } else if (Files.isRegularFile(file)) {
                kept.add(song);
            }
        }

        if (Files.isDirectory(folder)) {
            // Untracked files are matched before any download is planned, so files already on disk
            // aren't fetched again.
            kept.addAll(adopt(playlist, folder, wanted, kept));
        }

        // Nothing wanted and nothing left on disk: the playlist is dropped and no folder is
        // created.
        if (wanted.isEmpty() && kept.isEmpty()) {
            dropEmpty(playlist, folder);
            return List.of();
        }

        Files.createDirectories(folder);

        // Also renames copy-named files down to free names, which is why the names reserved below
        // are collected afterwards.
        var songs = normalize(folder, wanted, kept);
        // Saved before any job runs, because record() requires this playlist's entry to exist.
        repository.savePlaylist(new SyncedPlaylistModel(playlist.id(), folderName, songs));

        var byVideo = songs.stream()
                .collect(Collectors.toMap(SyncedSongModel::videoId, song -> song, (first, duplicate) -> first));
        // Every entry in the folder counts as taken, including non-MP3 files, so new names can't
        // collide with anything there.
        var taken = takenNames(folder);
        var jobs = new ArrayList<Runnable>();

        for (var item : wanted) {
            var current = byVideo.get(item.videoId());

            if (current == null) {
                // uniqueName() reserves the name in taken as it goes, so two new songs sharing a
                // title get different names within the same plan.
                var song = song(item, playlist, uniqueName(taken, item));
                jobs.add(() -> download(playlist, folder, item, song));
                continue;
            }

            // Adopted songs carry no metadata and have videoIdTag false, so they always differ
            // here and are retagged, which also writes their CVID tag; tracked songs are retagged
            // when their title, channel, album or position changed.
            var song = song(item, playlist, current.file());

            if (!song.equals(current)) {
                jobs.add(() -> retag(playlist, folder, item, song));
            }
        }

        return jobs;
    }

    /**
     * Forgets a playlist that came up with no songs, erasing its folder only when it's empty so
     * files the manifest never tracked aren't lost with it.
     */
    private void dropEmpty(PlaylistModel playlist, Path folder) throws IOException {
        // The manifest entry is dropped even when the folder has to stay.
        repository.removePlaylist(playlist.id());

        if (!Files.isDirectory(folder)) {
            return;
        }

        // Any entry counts, hidden files and subfolders included.
        try (var content = Files.list(folder)) {
            if (content.findAny().isPresent()) {
                LOGGER.warn("La playlist <{}> no tiene canciones pero su carpeta <{}> contiene otros archivos, se conserva", playlist.title(), folder);
                return;
            }
        }

        // A failed deletion throws, and run() records it as a failure of this playlist.
        Files.delete(folder);
        LOGGER.info("Carpeta <{}> borrada, su playlist no tiene canciones", folder);
    }

    /**
     * Downloads one song, encodes it to <MP3> and lands it on disk. Errors are recorded against
     * the playlist and the song and never stop the other downloads.
     */
    private void download(PlaylistModel playlist, Path folder, PlaylistItemModel item, SyncedSongModel song) {
        // A fresh folder per download keeps parallel downloads apart, which findAudio() and
        // findCover() depend on since they take the first matching file.
        var work = WORK_FOLDER.resolve(UUID.randomUUID().toString());
        var target = folder.resolve(song.file());
        // The partial file sits next to the target, so replace() stays within one folder and one
        // file store.
        var partial = partial(target);

        try {
            Files.createDirectories(work);

            downloads.acquire();

            try {
                fetch(item, work);
            } finally {
                downloads.release();
            }

            encodes.acquire();

            try {
                encode(work, partial, song);
            } finally {
                encodes.release();
            }

            // The manifest lists the song before the file lands; if the move then fails, the next
            // prepare() sees no file, drops the entry and downloads the song again.
            record(playlist.id(), song);
            replace(partial, target);
            LOGGER.info("Canción <{}> de la playlist <{}> descargada", song.file(), playlist.title());
        } catch (InterruptedException e) {
            // An interrupted download records no failure, but the finally block still removes its
            // partial file and work folder.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.error("No se pudo descargar <{}> de la playlist <{}>", item.videoId(), playlist.title(), e);
            fail(playlist, item, e);
        } finally {
            // After a successful move the partial file is already gone, and this deletion finds
            // nothing.
            deleteFile(partial);
            deleteFolder(work);
        }
    }

    /**
     * Rewrites one song's tags with an `ffmpeg` stream copy, for songs whose YouTube metadata
     * changed after they were downloaded: the streams are copied as they are and only the
     * metadata is rewritten.
     */
    private void retag(PlaylistModel playlist, Path folder, PlaylistItemModel item, SyncedSongModel song) {
        var target = folder.resolve(song.file());
        var partial = partial(target);

        try {
            // Stream-copy rewrites share the encode slots with full encodes.
            encodes.acquire();

            try {
                // Mapping every input stream with stream copy keeps the audio and the embedded
                // cover byte for byte, and only the tags change.
                var command = new ArrayList<>(List.of(ffmpeg(), "-hide_banner", "-loglevel", "error", "-y",
                        "-i", target.toString(), "-map", "0", "-c", "copy", "-id3v2_version", "3"));
                command.addAll(metadata(song));
                // The output's ".part" name hides the format from ffmpeg, so it is given
                // explicitly.
                command.addAll(List.of("-f", "mp3", partial.toString()));

                ProcessUtils.run(command, mediaToolsService.folder(), TAGS_TIMEOUT);
                // The file is swapped while the slot is still held; record() runs only after the
                // new file is in place.
                replace(partial, target);
            } finally {
                encodes.release();
            }

            record(playlist.id(), song);
            LOGGER.info("Tags de <{}> de la playlist <{}> reescritos", song.file(), playlist.title());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.error("No se pudieron reescribir los tags de <{}> de la playlist <{}>", song.file(), playlist.title(), e);
            fail(playlist, item, e);
        } finally {
            deleteFile(partial);
        }
    }

    /**
     * Downloads the audio and its cover into the work folder with `yt-dlp`, retrying with the
     * YouTube Music session's cookies only when YouTube demands an account. The cookies file
     * lives in the disposable work folder.
     */
    private void fetch(PlaylistItemModel item, Path work) throws IOException {
        try {
            // The first attempt runs without cookies.
            fetch(item, work, null);
        } catch (BusinessException e) {
            var session = youTubeRepository.readMusicSession();

            // The error is rethrown unchanged when there is no YouTube Music session, no message
            // or no account-related wording in it.
            if (session.isEmpty() || e.getMessage() == null || !ACCOUNT_REQUIRED.matcher(e.getMessage()).find()) {
                throw e;
            }

            LOGGER.info("YouTube pide una cuenta para <{}>, se intenta de nuevo con las cookies de la sesión de YouTube Music", item.videoId());

            var cookies = work.resolve(COOKIES_FILE);

            // The session cookie is converted to Netscape cookie format with an expiry of one day
            // from now, in epoch seconds.
            Files.writeString(cookies, YouTubeMusicUtils.netscapeCookies(session.get().cookie(),
                    Instant.now().plus(Duration.ofDays(1)).getEpochSecond()));
            // A failure of this second attempt propagates to download(), which records it.
            fetch(item, work, cookies);
        }
    }

    private void fetch(PlaylistItemModel item, Path work, Path cookies) {
        // yt-dlp treats "%" in an output template as a field marker, so percent signs in the path
        // are doubled, and "%%" in the Java format yields "%(ext)s": a work folder "C:\t\50%"
        // becomes "C:\t\50%%\audio.%(ext)s".
        var output = "%s%saudio.%%(ext)s".formatted(work.toString().replace("%", "%%"), File.separator);
        var command = new ArrayList<>(List.of(mediaToolsService.executable("yt-dlp.exe").toString(),
                // Any user configuration of yt-dlp is ignored.
                "--ignore-config", "--no-playlist", "--no-mtime", "--no-progress", "--color", "never",
                "--ffmpeg-location", mediaToolsService.folder().toString(), "--format", "bestaudio/best",
                "--write-thumbnail", "--convert-thumbnails", "jpg", "--output", output));

        if (cookies != null) {
            command.addAll(List.of("--cookies", cookies.toString()));
        }

        // "--" ends the options, so a video id starting with "-" is read as the URL rather than as
        // a flag.
        command.addAll(List.of("--", WATCH_URL.formatted(item.videoId())));

        ProcessUtils.run(command, mediaToolsService.folder(), DOWNLOAD_TIMEOUT);
    }

    /**
     * Encodes the downloaded audio into <partial> as a normalized <MP3> tagged with the song's
     * metadata: the loudness is measured first and applied back linearly; the audio is encoded
     * at 192 kb/s and 44100 Hz, and the cover is embedded only when one was downloaded.
     */
    private void encode(Path work, Path partial, SyncedSongModel song) throws IOException {
        // findAudio() throws when yt-dlp left no audio file; the cover is optional.
        var audio = findAudio(work);
        var cover = findCover(work);
        // An empty result means no correction, and the song keeps its original volume.
        var volume = loudness(audio);
        var command = new ArrayList<>(List.of(ffmpeg(), "-hide_banner", "-loglevel", "error", "-y",
                "-i", audio.toString()));

        // The cover becomes input 1 only when it exists, which the "1:v:0" mapping below relies
        // on.
        cover.ifPresent(path -> command.addAll(List.of("-i", path.toString())));
        // Only the first audio stream of the download is kept.
        command.addAll(List.of("-map", "0:a:0"));

        // The cover is re-encoded as MJPEG and marked as attached picture so players show it as
        // album art.
        cover.ifPresent(path -> command.addAll(List.of("-map", "1:v:0", "-c:v", "mjpeg",
                // The cover is cropped to its centered square.
                "-filter:v", SQUARE_COVER,
                "-disposition:v", "attached_pic",
                "-metadata:s:v", "title=Album cover",
                "-metadata:s:v", "comment=Cover (front)")));

        if (!volume.isEmpty()) {
            command.addAll(List.of("-filter:a", volume));
        }

        // -map_metadata -1 discards the downloaded file's tags, so only the tags added next end up
        // in the MP3.
        command.addAll(List.of("-c:a", "libmp3lame", "-b:a", AUDIO_BITRATE, "-ar", SAMPLE_RATE,
                "-map_metadata", "-1", "-id3v2_version", "3"));
        command.addAll(metadata(song));

        // The normalization tag is written only when the correction was applied, so probe()
        // reports unnormalized songs truthfully.
        if (!volume.isEmpty()) {
            command.addAll(List.of("-metadata", "%s=%s".formatted(NORMALIZATION_TAG, NORMALIZATION_VALUE)));
        }

        // The format is explicit because the ".part" suffix hides it.
        command.addAll(List.of("-f", "mp3", partial.toString()));

        ProcessUtils.run(command, mediaToolsService.folder(), ENCODE_TIMEOUT);
    }

    /**
     * Measures the audio's loudness and builds the second `loudnorm` pass that brings it to
     * -12 LUFS with a linear correction. A failed measurement returns an empty filter, so the
     * song keeps its original volume.
     */
    private String loudness(Path audio) {
        try {
            // First pass: the filter only measures and prints its report as JSON, and the audio is
            // discarded into the null muxer.
            var measurement = ProcessUtils.run(List.of(ffmpeg(), "-hide_banner", "-nostats",
                    "-i", audio.toString(), "-map", "0:a:0",
                    "-filter:a", "%s:print_format=json".formatted(LOUDNORM),
                    "-f", "null", "-"), mediaToolsService.folder(), ENCODE_TIMEOUT);
            // The report is the last JSON object in the returned text: the slice runs from the
            // last "{" to the last "}", which works because the report is a flat object.
            var start = measurement.lastIndexOf('{');
            var end = measurement.lastIndexOf('}');

            if (start < 0 || end < start) {
                return "";
            }

            var loudnorm = JsonUtils.decode(measurement.substring(start, end + 1), LoudnormDto.class);
            // The measurements arrive as strings; a value that doesn't parse, or a missing one,
            // throws and ends in the catch below.
            var values = Stream.of(loudnorm.inputI(), loudnorm.inputTp(), loudnorm.inputLra(),
                    loudnorm.inputThresh(), loudnorm.targetOffset())
                    .map(Double::parseDouble)
                    .toList();

            // A measurement that parses to an infinity or NaN yields no correction instead of a
            // broken filter.
            if (values.stream().anyMatch(value -> !Double.isFinite(value))) {
                return "";
            }

            // Second pass: feeding the measured values and target offset back with linear=true
            // applies one constant gain instead of dynamic compression, e.g. measured_I=-20.5 and
            // offset=0.3 give a fixed boost toward -12.
            return "%s:measured_I=%s:measured_TP=%s:measured_LRA=%s:measured_thresh=%s:offset=%s:linear=true"
                    .formatted(LOUDNORM, values.get(0), values.get(1), values.get(2),
                            values.get(3), values.get(4));
        } catch (Exception e) {
            LOGGER.warn("La sonoridad de <{}> no se pudo medir, la canción conserva su volumen", audio, e);
            return "";
        }
    }

    private List<String> metadata(SyncedSongModel song) {
        // One "-metadata" pair per tag; the track number is the item's position plus one and the
        // CVID tag carries the video id.
        return List.of("-metadata", "title=%s".formatted(song.title()),
                "-metadata", "artist=%s".formatted(song.artist()),
                "-metadata", "album=%s".formatted(song.album()),
                "-metadata", "track=%d".formatted(song.track()),
                "-metadata", "%s=%s".formatted(VIDEO_ID_TAG, song.videoId()));
    }

    private int quotaCost(List<PlaylistModel> all, List<PlaylistModel> genres) {
        // Cost of listing every playlist plus the cost of reading the items of each genre
        // playlist, by its item count.
        return YouTubeUtils.playlistsCost(all.size()) + genres.stream()
                .mapToInt(playlist -> YouTubeUtils.playlistItemsCost(playlist.itemCount()))
                .sum();
    }

    private SyncPlaylistStatusModel playlistStatus(PlaylistModel playlist, Path root) {
        // Reads the cached items, so showing the view doesn't refresh from the account.
        var wanted = wanted(playlistService.read(playlist.id()).items());
        var stored = repository.readPlaylist(playlist.id());
        // A song counts as on disk only when the root is known, the playlist has a manifest entry
        // and its file exists there.
        var downloadedIds = stored.filter(synced -> root != null)
                .map(synced -> synced.songs().stream()
                        .filter(song -> Files.isRegularFile(root.resolve(synced.folder()).resolve(song.file())))
                        .map(SyncedSongModel::videoId)
                        .collect(Collectors.toSet()))
                .orElse(Set.of());
        // Only wanted songs are counted: with 10 wanted and 7 of them on disk, 7 are downloaded
        // and 3 pending, and files for songs no longer wanted don't count.
        var downloaded = (int) wanted.stream()
                .filter(item -> downloadedIds.contains(item.videoId()))
                .count();

        return new SyncPlaylistStatusModel(playlist.id(), playlist.title(), stored.map(SyncedPlaylistModel::folder).orElse(null),
                wanted.size(), downloaded, wanted.size() - downloaded);
    }

    /**
     * Keeps one item per video still on the platform; deleted and private videos are skipped
     * silently.
     */
    private List<PlaylistItemModel> wanted(List<PlaylistItemModel> items) {
        // Insertion order keeps the playlist order, and putIfAbsent keeps the first item per
        // video: a video at positions 3 and 8 is kept once, as track 4.
        var byVideo = new LinkedHashMap<String, PlaylistItemModel>();

        for (var item : items) {
            // Items without a video id are skipped along with deleted and private ones.
            if (item.videoId() != null && !UNAVAILABLE.contains(item.availability())) {
                byVideo.putIfAbsent(item.videoId(), item);
            }
        }

        return List.copyOf(byVideo.values());
    }

    /**
     * Metadata follows YouTube, not the files themselves: an MP3's album is its playlist's title
     * and its artist the channel's title; the track is the item's zero-based position plus one.
     */
    private SyncedSongModel song(PlaylistItemModel item, PlaylistModel playlist, String file) {
        // The final true sets videoIdTag, which marks a song whose CVID tag is written by
        // metadata(); adopted songs start with false.
        return new SyncedSongModel(item.videoId(), file, item.title(), artist(item.channelTitle()),
                playlist.title(), item.position() + 1, true);
    }

    /**
     * Strips YouTube's " - Topic" suffix from a channel title.
     */
    private String artist(String channelTitle) {
        // A null channel yields an empty artist.
        if (channelTitle == null) {
            return "";
        }

        // Only the exact, case-sensitive suffix is removed: "Artist - Topic" becomes "Artist".
        return channelTitle.endsWith(TOPIC_SUFFIX)
                ? channelTitle.substring(0, channelTitle.length() - TOPIC_SUFFIX.length())
                : channelTitle;
    }

    /**
     * Returns the folder the playlist syncs into, renaming the existing one when the sanitized
     * playlist title changed between runs. When the new name is already taken or the rename
     * fails, the current name is kept.
     */
    private String folderName(Path root, String current, String wanted) {
        // The first synchronization and an unchanged title need no rename.
        if (current == null || current.equals(wanted)) {
            return wanted;
        }

        var from = root.resolve(current);
        var to = root.resolve(wanted);

        // When the old folder no longer exists, the new name is used and its songs are downloaded
        // there.
        if (!Files.isDirectory(from)) {
            return wanted;
        }

        // Keeping the old name avoids merging into a folder that belongs to something else.
        if (Files.exists(to)) {
            LOGGER.warn("La carpeta <{}> no se puede renombrar a <{}>, que ya existe", from, to);
            return current;
        }

        try {
            Files.move(from, to);
            LOGGER.info("Carpeta <{}> renombrada a <{}>", from, to);
            return wanted;
        } catch (IOException e) {
            // The manifest keeps the old name, so the next run attempts the rename again.
            LOGGER.warn("La carpeta <{}> todavía no se puede renombrar a <{}>, conserva su nombre", from, to, e);
            return current;
        }
    }

    /**
     * Adopts files in the folder that no manifest entry tracks, by matching them against wanted
     * items by the video id stored in their tags, and by a file name derived from an item for
     * files without one. Copies of videos already present and unreadable files whose name
     * matches an item are deleted; untracked mp3 files that match nothing are left alone.
     */
    private List<SyncedSongModel> adopt(PlaylistModel playlist, Path folder, List<PlaylistItemModel> wanted,
                                        List<SyncedSongModel> kept) throws IOException {
        // Names are compared in lower case, so "Song.MP3" and "song.mp3" count as the same file.
        var trackedFiles = kept.stream()
                .map(song -> song.file().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        var trackedVideos = kept.stream()
                .map(SyncedSongModel::videoId)
                .collect(Collectors.toSet());
        List<Path> untracked;

        try (var files = Files.list(folder)) {
            // Only regular files ending in .mp3 in any case that no kept song tracks are
            // candidates.
            untracked = files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(SONG_EXTENSION))
                    .filter(file -> !trackedFiles.contains(file.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();
        }

        if (untracked.isEmpty()) {
            return List.of();
        }

        LOGGER.info("Leyendo los tags de <{}> archivos sin registrar de la playlist <{}>...", untracked.size(), playlist.title());
        var start = System.currentTimeMillis();
        var tags = new HashMap<Path, String>();
        var byVideo = new HashMap<String, Path>();
        var byName = new ArrayList<Path>();
        var unreadable = new HashSet<Path>();

        // Each candidate is probed sequentially with ffprobe.
        for (var file : untracked) {
            var song = untrackedSong(file);

            if (!song.readable()) {
                unreadable.add(file);
            } else if (song.videoId() != null) {
                tags.put(file, song.videoId());
                // When several files carry the same video id, the first one listed wins and the
                // rest end up among the duplicates.
                byVideo.putIfAbsent(song.videoId(), file);
            } else {
                // Readable files without a CVID tag can only be matched by name.
                byName.add(file);
            }
        }

        var claimed = new HashSet<Path>();
        var adopted = new ArrayList<SyncedSongModel>();

        // Items are walked in playlist order, so earlier items get first pick of name matches.
        for (var item : wanted) {
            if (trackedVideos.contains(item.videoId())) {
                continue;
            }

            // A tag match wins; otherwise the unclaimed untagged file with the lowest copy number
            // for this item is used.
            var file = Optional.ofNullable(byVideo.get(item.videoId()))
                    .or(() -> byName(item, byName, claimed));

            // claimed.add refuses a file another item already took, so each file is adopted at
            // most once.
            if (file.isPresent() && claimed.add(file.get())) {
                // Adopted entries carry no metadata, which makes prepare() plan a retag for each.
                adopted.add(new SyncedSongModel(item.videoId(), file.get().getFileName().toString(), null, null, null, 0, false));
            }
        }

        // Videos that now have a file, tracked or adopted, for deciding which leftovers are
        // copies.
        var present = new HashSet<>(trackedVideos);
        adopted.forEach(song -> present.add(song.videoId()));

        // A leftover tagged file is a duplicate when its video is already present; an untagged one
        // when its name is a copy name of a present video. Untagged "Song (Artist) (2).mp3" is
        // deleted when "Song.mp3" already holds that video, while files tagged with an absent
        // video stay.
        var duplicates = untracked.stream()
                .filter(file -> !claimed.contains(file) && !unreadable.contains(file))
                .filter(file -> tags.containsKey(file)
                        ? present.contains(tags.get(file))
                        : wanted.stream().anyMatch(item -> present.contains(item.videoId())
                        && copy(item, file.getFileName().toString()).isPresent()))
                .toList();
        // Unreadable files whose name matches any wanted item are deleted so the song can be
        // downloaded cleanly; unreadable files matching nothing stay.
        var damaged = unreadable.stream()
                .filter(file -> wanted.stream()
                        .anyMatch(item -> copy(item, file.getFileName().toString()).isPresent()))
                .toList();

        duplicates.forEach(this::deleteFile);
        damaged.forEach(this::deleteFile);

        // Files adopted by CVID are those whose video id appears in byVideo.
        LOGGER.info("Adoptados <{}> de <{}> archivos sin registrar de la playlist <{}>, <{}> de ellos por su tag CVID, "
                        + "y borrados <{}> duplicados y <{}> archivos sin audio legible {}",
                adopted.size(), untracked.size(), playlist.title(), adopted.stream()
                        .filter(song -> byVideo.containsKey(song.videoId()))
                        .count(), duplicates.size(), damaged.size(), AppUtils.elapsedTime(start));
        return adopted;
    }

    private Optional<Path> byName(PlaylistItemModel item, List<Path> files, Set<Path> claimed) {
        // The lowest copy number wins: "Song.mp3" (copy 0) before "Song (Artist).mp3" (copy 1).
        return files.stream()
                .filter(file -> !claimed.contains(file))
                .filter(file -> copy(item, file.getFileName().toString()).isPresent())
                .min(Comparator.comparingInt(file -> copy(item, file.getFileName().toString()).getAsInt()));
    }

    /**
     * Orders the kept songs by the playlist and renames files named as a copy to the lowest
     * copy name that is now free.
     */
    private List<SyncedSongModel> normalize(Path folder, List<PlaylistItemModel> wanted, List<SyncedSongModel> kept) throws IOException {
        // Insertion order is kept so songs not in the wanted list keep their relative order.
        var byVideo = kept.stream()
                .collect(Collectors.toMap(SyncedSongModel::videoId, song -> song, (first, duplicate) -> first, LinkedHashMap::new));
        var taken = takenNames(folder);
        var normalized = new ArrayList<SyncedSongModel>();

        for (var item : wanted) {
            // Removing matched songs leaves only those that are listed but unavailable, which are
            // appended after the ordered ones.
            var song = byVideo.remove(item.videoId());

            if (song != null) {
                normalized.add(rename(folder, item, song, taken));
            }
        }

        normalized.addAll(byVideo.values());
        return normalized;
    }

    private SyncedSongModel rename(Path folder, PlaylistItemModel item, SyncedSongModel song, Set<String> taken) {
        // Names that aren't a copy name of this item, and the bare title (copy 0), are left as
        // they are.
        var copy = copy(item, song.file());

        if (copy.isEmpty()) {
            return song;
        }

        // Tries the lower copy names in order: "Song (Artist) (3).mp3" moves to "Song
        // (Artist).mp3" when "song.mp3" is taken and "song (artist).mp3" is free.
        var free = IntStream.range(0, copy.getAsInt())
                .mapToObj(number -> candidate(item, number))
                .filter(name -> !taken.contains(name.toLowerCase(Locale.ROOT)))
                .findFirst();

        if (free.isEmpty()) {
            return song;
        }

        try {
            Files.move(folder.resolve(song.file()), folder.resolve(free.get()));
        } catch (IOException e) {
            LOGGER.warn("La canción <{}> no se puede renombrar a <{}>, conserva su nombre", folder.resolve(song.file()), free.get(), e);
            return song;
        }

        // taken is updated so later renames and uniqueName() see the move.
        taken.remove(song.file().toLowerCase(Locale.ROOT));
        taken.add(free.get().toLowerCase(Locale.ROOT));
        LOGGER.info("Canción <{}> renombrada a <{}>", folder.resolve(song.file()), free.get());
        // Only the file name changes; metadata and the tag flag carry over.
        return new SyncedSongModel(song.videoId(), free.get(), song.title(), song.artist(),
                song.album(), song.track(), song.videoIdTag());
    }

    private SyncSongDetailsModel songDetails(Path root, SyncedPlaylistModel synced, PlaylistItemModel item,
                                             SyncedSongModel song) throws IOException, InterruptedException {
        // A song not in the manifest, or a playlist with no folder yet, is reported without a file
        // and not on disk.
        if (song == null || synced.folder() == null) {
            return new SyncSongDetailsModel(item.videoId(), null, item.title(), artist(item.channelTitle()), item.position() + 1, false, null);
        }

        var file = root.resolve(synced.folder()).resolve(song.file());
        var exists = Files.isRegularFile(file);

        // Only files on disk are probed; others get null details.
        return new SyncSongDetailsModel(item.videoId(), song.file(), item.title(), artist(item.channelTitle()), item.position() + 1,
                exists, exists ? fileDetails(file) : null);
    }

    /**
     * Reads a file's details with `ffprobe`, cached by path, modification time and size so only
     * rewritten files get probed again; concurrent probes are bounded by the processor count.
     */
    private SyncFileDetailsModel fileDetails(Path file) throws IOException, InterruptedException {
        // Modification time and size are read before probing and stored with the result, so a file
        // rewritten during the probe mismatches next time and is probed again.
        var modifiedAt = Files.getLastModifiedTime(file).toMillis();
        var size = Files.size(file);
        var cached = repository.readFileDetails(file.toString())
                .filter(details -> details.modifiedAt() == modifiedAt && details.size() == size);

        if (cached.isPresent()) {
            return cached.get();
        }

        // The cache lookup runs outside the permit; only real ffprobe runs wait for one.
        probes.acquire();

        try {
            var details = probe(file, modifiedAt, size);

            repository.saveFileDetails(file.toString(), details);
            return details;
        } finally {
            probes.release();
        }
    }

    /**
     * Runs `ffprobe` and maps its report into the view's digest, never failing: a file the probe
     * can't read is returned with its error, as are reports without an audio stream or duration.
     */
    private SyncFileDetailsModel probe(Path file, long modifiedAt, long size) {
        try {
            // Asks only for the duration, bitrate and tags of the container and the codec type and
            // attached-picture flag of each stream, as JSON.
            var output = ProcessUtils.run(List.of(mediaToolsService.executable("ffprobe.exe").toString(),
                    "-v", "error", "-show_entries",
                    "format=duration,bit_rate:format_tags:stream=codec_type:stream_disposition=attached_pic",
                    "-of", "json", file.toString()), mediaToolsService.folder(), TAGS_TIMEOUT);
            // From the first "{" to the last "}", so the whole nested report is decoded even when
            // other text surrounds it.
            var start = output.indexOf('{');
            var end = output.lastIndexOf('}');

            if (start < 0 || end < start) {
                return new SyncFileDetailsModel(modifiedAt, size, null, null, false, false, false,
                        "ffprobe no respondió ningún dato");
            }

            var probed = JsonUtils.decode(output.substring(start, end + 1), FfprobeDto.class);
            // A report without streams or tags is treated as empty, never as null.
            var streams = Objects.requireNonNullElse(probed.streams(), List.<FfprobeStreamDto>of());
            var tags = probed.format() == null || probed.format().tags() == null
                    ? Map.<String, String>of()
                    : probed.format().tags();
            // Duration is rounded to whole seconds, so "215.47" gives 215; the bitrate is rounded
            // to kb/s, so "191500" gives 192.
            Integer duration = probed.format() == null ? null : number(probed.format().duration())
                    .map(seconds -> (int) Math.round(seconds))
                    .orElse(null);
            Integer bitrate = probed.format() == null ? null : number(probed.format().bitRate())
                    .map(bits -> (int) Math.round(bits / 1000.0))
                    .orElse(null);
            // Readable means at least one audio stream, whatever else the file holds.
            var readable = streams.stream().anyMatch(stream -> "audio".equals(stream.codecType()));
            // A cover is any stream whose attached_pic disposition equals 1.
            var cover = streams.stream().anyMatch(stream -> stream.disposition() != null
                    && Integer.valueOf(1).equals(stream.disposition().attachedPic()));
            String error = null;

            // A missing audio stream takes precedence over a missing or non-positive duration as
            // the reported error.
            if (!readable) {
                error = "ffprobe no encontró ningún stream de audio";
            } else if (duration == null || duration <= 0) {
                error = "ffprobe no encontró ninguna duración";
            }

            return new SyncFileDetailsModel(modifiedAt, size, duration, bitrate, cover, normalized(tags), hasTag(tags, VIDEO_ID_TAG), error);
        } catch (Exception e) {
            LOGGER.warn("ffprobe no puede leer <{}>", file, e);
            // Any exception becomes the digest's error, so one bad file can't fail the view or the
            // check.
            return new SyncFileDetailsModel(modifiedAt, size, null, null, false, false, false, e.getMessage());
        }
    }

    private Optional<Double> number(String value) {
        try {
            // Null, unparseable or non-finite input yields empty.
            return value == null ? Optional.empty() : Optional.of(Double.parseDouble(value)).filter(Double::isFinite);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private boolean normalized(Map<String, String> tags) {
        // The key is matched ignoring case, the value exactly.
        return tags.entrySet().stream().anyMatch(tag -> tag.getKey().equalsIgnoreCase(NORMALIZATION_TAG)
                && NORMALIZATION_VALUE.equals(tag.getValue()));
    }

    private boolean hasTag(Map<String, String> tags, String name) {
        // A blank value counts as absent.
        return tags.entrySet().stream().anyMatch(tag -> tag.getKey().equalsIgnoreCase(name)
                && tag.getValue() != null && !tag.getValue().isBlank());
    }

    private <T> T join(Future<T> future) {
        try {
            // The worker's exception is unwrapped from ExecutionException and passed on as the
            // cause.
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the request is aborted.
            Thread.currentThread().interrupt();
            throw new BusinessException("La lectura de los detalles de las canciones se interrumpió", e);
        } catch (ExecutionException e) {
            throw new BusinessException("Los detalles de una canción no se pudieron leer", e.getCause());
        }
    }

    /**
     * Probes an untracked file with `ffprobe`: it is readable when it has an audio stream and a
     * positive duration, and carries the video id when its tags hold one.
     */
    private UntrackedSong untrackedSong(Path file) {
        try {
            var output = ProcessUtils.run(List.of(mediaToolsService.executable("ffprobe.exe").toString(),
                    "-v", "error", "-show_entries", "format=duration:format_tags:stream=codec_type",
                    "-of", "json", file.toString()), mediaToolsService.folder(), TAGS_TIMEOUT);
            // Unlike probe(), the whole output is decoded without trimming, so any surrounding
            // text makes decoding throw and the file counts as unreadable.
            var probe = JsonUtils.decode(output, FfprobeDto.class);
            var readable = Objects.requireNonNullElse(probe.streams(), List.<FfprobeStreamDto>of()).stream()
                    .anyMatch(stream -> "audio".equals(stream.codecType()));
            // Requires a parsed duration above zero.
            var hasDuration = probe.format() != null && number(probe.format().duration()).filter(seconds -> seconds > 0).isPresent();

            if (!readable || !hasDuration) {
                LOGGER.warn("<{}> no tiene audio legible, no se adopta", file);
                return new UntrackedSong(false, null);
            }

            // The first non-blank CVID value, with surrounding whitespace stripped.
            var videoId = probe.format().tags() == null ? null : probe.format().tags().entrySet().stream()
                    .filter(tag -> tag.getKey().equalsIgnoreCase(VIDEO_ID_TAG))
                    .map(Map.Entry::getValue)
                    .filter(value -> value != null && !value.isBlank())
                    .map(String::strip)
                    .findFirst()
                    .orElse(null);

            return new UntrackedSong(true, videoId);
        } catch (Exception e) {
            LOGGER.warn("ffprobe no puede leer <{}>, no se adopta", file, e);
            // Any failure counts as unreadable, which makes adopt() delete the file when its name
            // matches a wanted item.
            return new UntrackedSong(false, null);
        }
    }

    private Set<String> takenNames(Path folder) throws IOException {
        try (var files = Files.list(folder)) {
            // A mutable set of lower-cased names, since rename() and uniqueName() update it.
            return files.map(file -> file.getFileName().toString().toLowerCase(Locale.ROOT))
                    .collect(Collectors.toCollection(HashSet::new));
        }
    }

    /**
     * Reserves the first file name free for the item, from the bare title to title-channel
     * copies numbered from two, so songs sharing a title still land in the folder.
     */
    private String uniqueName(Set<String> taken, PlaylistItemModel item) {
        var copy = 0;

        // With "song.mp3" taken the loop moves to "Song (Artist).mp3", and when that is taken too
        // it ends at "Song (Artist) (2).mp3".
        while (taken.contains(candidate(item, copy).toLowerCase(Locale.ROOT))) {
            copy++;
        }

        var name = candidate(item, copy);

        // Reserved right away so the next item planned in the same pass can't pick the same name.
        taken.add(name.toLowerCase(Locale.ROOT));
        return name;
    }

    /**
     * Copy zero is the bare title, copy one the title with the channel and copies two and up
     * the title with the channel and the copy number.
     */
    private String candidate(PlaylistItemModel item, int copy) {
        if (copy == 0) {
            // The title is sanitized before the extension is appended.
            return "%s%s".formatted(FileNameUtils.sanitize(item.title()), SONG_EXTENSION);
        }

        // Title and channel are sanitized together, and the copy number is appended afterwards.
        var withArtist = FileNameUtils.sanitize("%s (%s)".formatted(item.title(), artist(item.channelTitle())));

        return copy == 1 ? "%s%s".formatted(withArtist, SONG_EXTENSION)
                : "%s (%d)%s".formatted(withArtist, copy, SONG_EXTENSION);
    }

    /**
     * Returns the copy number a file name has for the item -- zero for the bare title, one for
     * the title with the channel and two and up for both with a number -- or nothing when the
     * name isn't one the item produces.
     */
    private OptionalInt copy(PlaylistItemModel item, String file) {
        // The inverse of candidate(), comparing in lower case so renamed-case files still match.
        var name = file.toLowerCase(Locale.ROOT);

        if (name.equals(candidate(item, 0).toLowerCase(Locale.ROOT))) {
            return OptionalInt.of(0);
        }

        var withArtist = candidate(item, 1).toLowerCase(Locale.ROOT);

        if (name.equals(withArtist)) {
            return OptionalInt.of(1);
        }

        // The copy-one name minus ".mp3" plus " (": "song (artist).mp3" gives the prefix "song
        // (artist) (".
        var prefix = "%s (".formatted(withArtist.substring(0, withArtist.length() - SONG_EXTENSION.length()));
        var suffix = ")%s".formatted(SONG_EXTENSION);

        // The length check rejects an empty number such as "song (artist) ().mp3".
        if (name.startsWith(prefix) && name.endsWith(suffix) && name.length() > prefix.length() + suffix.length()) {
            var number = name.substring(prefix.length(), name.length() - suffix.length());

            // At most six digits, so parseInt can't overflow; "song (artist) (12).mp3" yields 12
            // and "song (artist) (x).mp3" yields nothing.
            if (number.length() <= 6 && number.chars().allMatch(Character::isDigit)) {
                var copy = Integer.parseInt(number);

                // Numbers 0 and 1 are never produced with a suffix, so "(1)" isn't treated as a
                // copy name.
                return copy >= 2 ? OptionalInt.of(copy) : OptionalInt.empty();
            }

            return OptionalInt.empty();
        }

        return OptionalInt.empty();
    }

    private Path findAudio(Path work) throws IOException {
        try (var content = Files.list(work)) {
            // The first remaining file is taken as the audio, which relies on the work folder
            // holding only yt-dlp's output and the cookies file.
            return content.filter(file -> !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(COVER_EXTENSION))
                    // The cookies file of a retry lies in the same work folder.
                    .filter(file -> !file.getFileName().toString().equals(COOKIES_FILE))
                    .findFirst()
                    .orElseThrow(() -> new BusinessException("yt-dlp terminó sin producir ningún archivo de audio"));
        }
    }

    private Optional<Path> findCover(Path work) throws IOException {
        try (var content = Files.list(work)) {
            // yt-dlp converts thumbnails to jpg, so the first .jpg found is the cover.
            return content.filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(COVER_EXTENSION))
                    .findFirst();
        }
    }

    /**
     * Synchronized because download and retag jobs read, modify and save the same manifest
     * concurrently, and unsynchronized updates would overwrite each other.
     */
    private synchronized void record(String playlistId, SyncedSongModel song) {
        // The entry is saved by prepare() before any job runs; a missing one makes the job fail.
        var stored = repository.readPlaylist(playlistId)
                .orElseThrow(() -> new BusinessException("La playlist <%s> no está registrada".formatted(playlistId)));
        // An older entry for the same video is replaced, and the new one is appended at the end.
        var songs = new ArrayList<>(stored.songs().stream()
                .filter(candidate -> !candidate.videoId().equals(song.videoId()))
                .toList());

        songs.add(song);
        repository.savePlaylist(new SyncedPlaylistModel(playlistId, stored.folder(), songs));
    }

    /**
     * Synchronized for the same read-modify-write reason as record(); a null playlist or item
     * marks a failure outside any single song.
     */
    private synchronized void fail(PlaylistModel playlist, PlaylistItemModel item, Exception e) {
        var failures = new ArrayList<>(repository.readFailures());

        failures.add(new SyncFailureModel(playlist == null ? null : playlist.id(),
                playlist == null ? null : playlist.title(),
                item == null ? null : item.videoId(),
                item == null ? null : item.title(),
                e.getMessage()));
        repository.saveFailures(failures);
    }

    private String ffmpeg() {
        return mediaToolsService.executable("ffmpeg.exe").toString();
    }

    private Path partial(Path target) {
        // "Song.mp3" becomes "Song.mp3.part" in the same folder.
        return target.resolveSibling("%s%s".formatted(target.getFileName(), PART_EXTENSION));
    }

    private void replace(Path source, Path target) throws IOException {
        try {
            // An atomic replace keeps readers from seeing a missing or half-moved file; file
            // systems without atomic moves fall back to a plain replace.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteFile(Path file) {
        try {
            // A missing file is not an error; IOExceptions are logged and not propagated.
            if (Files.deleteIfExists(file)) {
                LOGGER.info("Borrado <{}>", file);
            }
        } catch (IOException e) {
            LOGGER.warn("No se pudo borrar <{}>", file, e);
        }
    }

    private void deletePartials(Path folder) throws IOException {
        try (var content = Files.list(folder)) {
            // The match is case-sensitive on ".part", the suffix partial() produces.
            for (var file : content.filter(path -> path.getFileName().toString().endsWith(PART_EXTENSION)).toList()) {
                deleteFile(file);
            }
        }
    }

    private void deleteFolder(Path folder) {
        if (!Files.exists(folder)) {
            return;
        }

        try (var content = Files.walk(folder)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when deleted; the first failure stops the walk and is logged.
            for (var path : content.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (IOException e) {
            LOGGER.warn("No se pudo borrar la carpeta de trabajo <{}>", folder, e);
        }
    }

    /**
     * What probing an untracked file revealed.
     *
     * @param readable `true` when the file has an audio stream and a positive duration.
     * @param videoId  The id from the file's tags when it carries one, <null> otherwise.
     */
    private record UntrackedSong(
            boolean readable,
            String videoId
    ) {
    }
}
