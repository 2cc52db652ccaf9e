/*
 * Builds the local music library from the configured folder. inventory walks the folder tree for
 * audio files, and songs joins that list with cached tag readings, which are keyed by relative
 * path and reused only while size and mtime still match. Uncached files are read with ffprobe in
 * parallel, and each file is then turned into a song model, with a title taken from the file name
 * when no tag gives one. Playback and deletion check the requested path against a fresh inventory
 * before touching the disk. The probes semaphore is shared by every probe call, so concurrent
 * requests together never run more ffprobe processes than there are processors.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.LocalMusicRepository;
import com.talnonex.domain.dtos.FfprobeDto;
import com.talnonex.domain.dtos.FfprobeFormatDto;
import com.talnonex.domain.dtos.FfprobeStreamDto;
import com.talnonex.domain.models.LocalFileModel;
import com.talnonex.domain.models.LocalInventoryModel;
import com.talnonex.domain.models.LocalSongDetailsModel;
import com.talnonex.domain.models.LocalSongModel;
import com.talnonex.domain.models.SettingsModel;
import com.talnonex.infra.async.ExecutorBuilder;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.infra.exceptions.LocalMusicUnavailableException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.ExplorerUtils;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.PlaylistUtils;
import com.talnonex.utils.ProcessUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local music library: the audio files under {@code localMusicFolder}.
 *
 * <p>Each track is keyed by its {@code CUID} tag when it has one, otherwise by its SHA-256.
 */
public class LocalMusicService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalMusicService.class);

    /** Audio file extensions the library picks up. */
    private static final Set<String> AUDIO_EXTENSIONS = Set.of(
            "mp3", "flac", "wav", "m4a", "aac", "ogg", "opus", "wma", "aif", "aiff", "ape", "wv",
            "mka", "alac", "dsf", "dff", "mid", "midi");
    /** Time limit for one ffprobe run. */
    private static final Duration PROBE_TIMEOUT = Duration.ofMinutes(2);
    /**
     * Search returns at most this many matches, the first ones in inventory path order.
     */
    private static final int SEARCH_LIMIT = 30;
    /** A leading track number like "01 -", "03." or "12 ". */
    private static final Pattern TRACK_NUMBER = Pattern.compile("^\\d{1,3}(\\s*[-._)]\\s*|\\s+)");

    private final LocalMusicRepository repository;
    private final SettingsService settingsService;
    private final MediaToolsService mediaToolsService;
    /** Limits concurrent ffprobe runs to the number of processors. */
    private final Semaphore probes;

    public LocalMusicService(LocalMusicRepository repository, SettingsService settingsService, MediaToolsService mediaToolsService) {
        this.repository = repository;
        this.settingsService = settingsService;
        this.mediaToolsService = mediaToolsService;
        // The permit count is fixed at construction, and every probe task in every request
        // competes for these permits, whatever the executor's size.
        this.probes = new Semaphore(Math.max(1, Runtime.getRuntime().availableProcessors()));
    }

    /**
     * Lists the local tracks sorted by path.
     *
     * <p>A file whose size and mtime match a cached reading reuses it; when probing, anything new
     * or changed is probed and the cache is saved. An unreadable folder is an error only when
     * probing; otherwise the result is empty.
     *
     * @param probe false skips ffprobe entirely and names uncached tracks from their file names
     */
    public List<LocalSongModel> songs(boolean probe) {
        // An unset or vanished folder gives an empty list rather than an error, unlike source(),
        // which throws in both cases.
        Optional<Path> folder = configuredSource().filter(Files::isDirectory);
        if (folder.isEmpty()) {
            return List.of();
        }
        List<LocalFileModel> files;
        try {
            // inventory returns files sorted case-insensitively by path, and that order carries
            // through to the returned songs and the saved cache.
            files = inventory(folder.get()).files();
        } catch (IOException e) {
            if (probe) {
                throw new LocalMusicUnavailableException("la carpeta de música local <%s> no se puede leer: %s".formatted(folder.get(), e.getMessage()));
            }
            LOGGER.warn("No se pudo leer la carpeta de música local <{}>", folder.get(), e);
            return List.of();
        }
        // The merge function keeps the first reading when the stored cache holds the same path
        // twice, so toMap does not throw on duplicates.
        Map<String, LocalSongDetailsModel> caches = repository.readSongDetails().stream()
                .collect(Collectors.toMap(LocalSongDetailsModel::path, Function.identity(), (a, b) -> a));
        Map<String, LocalSongDetailsModel> details = new LinkedHashMap<>();
        for (LocalFileModel file : files) {
            LocalSongDetailsModel cached = caches.get(file.path());
            // Size and mtime must both match; rewriting tags or replacing a file changes at least
            // one of them and forces a new probe. Unlike identify, a cached reading without a CUID
            // is reused here.
            if (cached != null && cached.size() == file.size() && cached.modified() == file.modified()) {
                details.put(file.path(), cached);
            }
        }
        List<LocalFileModel> pending = files.stream().filter(file -> !details.containsKey(file.path())).toList();
        if (probe && !pending.isEmpty()) {
            if (mediaToolsService.ready()) {
                // Probe results only add keys, because pending holds exactly the paths that have
                // no reusable reading.
                details.putAll(probe(folder.get(), pending));
                // The saved list is built from the current files, so cache entries for files that
                // were deleted or moved drop out, and the entries are stored in inventory order.
                repository.saveSongDetails(files.stream()
                        .map(file -> details.get(file.path()))
                        .filter(Objects::nonNull)
                        .toList());
            } else {
                // With no tools installed, nothing is probed or saved, and the pending files get
                // file-name titles below.
                LOGGER.warn("Las herramientas multimedia aún no están instaladas, <{}> canciones locales se nombran por sus archivos", pending.size());
            }
        }
        // details.get returns null for a file that has no reading, which song turns into a
        // fallback title and an unprobed flag.
        return files.stream().map(file -> song(file, details.get(file.path()))).toList();
    }

    /**
     * Searches the local tracks by title, artist and path without probing. The normalized query
     * needs at least 3 characters and every word must match.
     */
    public List<LocalSongModel> search(String query) {
        // The query and each field go through the same searchable normalization, so the comparison
        // is between like forms.
        String needle = PlaylistUtils.searchable(query);
        // The length check runs after normalization, so a query that normalizes to fewer than 3
        // characters is rejected even if the raw text was longer.
        if (needle.length() < 3) {
            throw new InvalidRequestParameterException("q");
        }
        // The words are joined into one haystack with the title, artist and path, so different
        // words may match different fields; each word only has to appear as a substring, and
        // "rock" matches "rocket".
        List<String> words = List.of(needle.split(" "));
        // songs(false) never starts ffprobe, so uncached files can only match on their file-name
        // title and path.
        return songs(false).stream()
                .filter(song -> {
                    String haystack = "%s %s %s".formatted(
                            PlaylistUtils.searchable(song.title()),
                            PlaylistUtils.searchable(song.artist()),
                            PlaylistUtils.searchable(song.path()));

                    return words.stream().allMatch(haystack::contains);
                })
                .limit(SEARCH_LIMIT)
                .toList();
    }

    /**
     * Reads the details of the given files: cached readings that carry a CUID and match size and
     * mtime are reused, the rest are probed.
     */
    public Map<String, LocalSongDetailsModel> identify(Path source, List<LocalFileModel> files) {
        Map<String, LocalSongDetailsModel> caches = repository.readSongDetails().stream()
                .collect(Collectors.toMap(LocalSongDetailsModel::path, Function.identity(), (a, b) -> a));
        Map<String, LocalSongDetailsModel> details = new LinkedHashMap<>();
        for (LocalFileModel file : files) {
            LocalSongDetailsModel cached = caches.get(file.path());
            // This needs a non-null CUID on top of size and mtime, so a cached reading without a
            // CUID is always probed again, even for an unchanged file.
            if (cached != null && cached.cuid() != null && cached.size() == file.size() && cached.modified() == file.modified()) {
                details.put(file.path(), cached);
            }
        }
        List<LocalFileModel> pending = files.stream().filter(file -> !details.containsKey(file.path())).toList();
        if (!pending.isEmpty()) {
            // Results are returned but not written to the cache; saveDetails is the separate step
            // that stores them. The tools' readiness is not checked here.
            details.putAll(probe(source, pending));
        }
        return details;
    }

    /** Saves the given song details to the cache. */
    public void saveDetails(List<LocalSongDetailsModel> details) {
        repository.saveSongDetails(details);
    }

    /** Opens the local music folder in the system file explorer. */
    public void openSource() {
        // source() throws when the folder is unset or no longer a directory, so nothing is opened
        // in those cases.
        ExplorerUtils.open(source());
    }

    /**
     * Opens one local file with the operating system's default audio application.
     *
     * <p>{@code path} is relative to the configured source, exactly as the
     * inventory reports it, and must name a file that is still in the
     * library. The inventory is consulted so the request cannot reach files
     * outside the configured source or files no longer offered by it.
     *
     * @throws com.talnonex.infra.exceptions.NotFoundException when
     *         {@code path} is not in the library
     * @throws LocalMusicUnavailableException when the source folder is gone
     *         or cannot be read
     */
    public void playSong(String path) {
        Path source = source();
        try {
            // song re-walks the inventory and throws NotFoundException unless path exactly equals
            // a listed relative path, so only inventory files are resolved against the source.
            ExplorerUtils.play(source.resolve(song(source, path).path()));
        } catch (IOException e) {
            LOGGER.error("No se pudo leer la carpeta de música local <{}>", source, e);
            throw new LocalMusicUnavailableException("la carpeta de música local <%s> no se puede leer: %s".formatted(source, e.getMessage()));
        }
    }

    /**
     * Permanently deletes audio files from the configured local-music folder.
     *
     * <p>Every relative path must be in the current library inventory; unknown
     * paths are rejected before anything is erased. Every known file is
     * attempted independently. Deleted files are then removed from the
     * local-file cache, while failures are reported together in the thrown
     * exception.
     *
     * @param paths source-relative local-music paths to remove
     * @throws com.talnonex.infra.exceptions.NotFoundException when a request
     *         path is not in the library
     * @throws LocalMusicUnavailableException when the source folder is gone or
     *                                        cannot be read
     * @throws BusinessException when one or more files could not be deleted
     */
    public void deleteSongs(List<String> paths) {
        Path source = source();

        List<LocalFileModel> songs;

        try {
            // toMap has no merge function here, which relies on every inventory path being
            // distinct; relative paths of distinct files are.
            Map<String, LocalFileModel> inventory = inventory(source).files().stream()
                    .collect(Collectors.toMap(LocalFileModel::path, Function.identity()));

            // Every path is looked up before any deletion, so a single unknown path aborts the
            // whole batch with nothing erased.
            songs = paths.stream()
                    .map(path -> Optional.ofNullable(inventory.get(path)).orElseThrow(NotFoundException::new))
                    .toList();
        } catch (IOException e) {
            LOGGER.error("No se pudo leer la carpeta de música local <{}> antes de borrar canciones", source, e);
            throw new LocalMusicUnavailableException("la carpeta de música local <%s> no se puede leer: %s"
                    .formatted(source, e.getMessage()));
        }

        Set<String> deleted = new HashSet<>();
        List<String> failed = new ArrayList<>();
        for (LocalFileModel song : songs) {
            try {
                // Files.delete throws when the file is already gone, so a file removed since the
                // walk, or a path given twice, ends up in failed rather than deleted.
                Files.delete(source.resolve(song.path()));
                deleted.add(song.path());
                LOGGER.info("Canción local <{}> borrada", song.path());
            } catch (IOException e) {
                failed.add(song.path());
                LOGGER.error("No se pudo borrar la canción local <{}>", song.path(), e);
            }
        }

        if (!deleted.isEmpty()) {
            // The cache is rewritten before the failure exception below, so successful deletions
            // are recorded even when others failed; entries are matched by exact relative path.
            repository.saveSongDetails(repository.readSongDetails().stream()
                    .filter(details -> !deleted.contains(details.path()))
                    .toList());
        }

        if (!failed.isEmpty()) {
            // The count covers every failure, but the message lists at most the first 10 paths.
            throw new BusinessException("%d canciones locales no se pudieron borrar: %s".formatted(
                    failed.size(), failed.stream().limit(10).collect(Collectors.joining(", "))));
        }

        LOGGER.info("<{}> canciones locales borradas", deleted.size());
    }

    /**
     * Walks the local-music folder once and returns its audio files, folder count and the
     * excluded folders.
     *
     * <p>The configured music and video folders are pruned while traversing
     * when they lie inside the source (but are not the source itself).
     *
     * <p>Hidden and system files and folders are ignored, as are directories
     * that are neither regular directories nor symbolic links. Individual
     * files that cannot be read are logged and skipped.
     *
     * @param source local music folder
     * @return the audio files sorted by path, the folder count and the excluded folders
     * @throws IOException when the walk fails
     */
    public LocalInventoryModel inventory(Path source) throws IOException {
        // The root is normalized so that the startsWith and equals checks against the normalized
        // excluded folders, and against directories visited under it, compare like paths.
        Path root = source.toAbsolutePath().normalize();

        SettingsModel settings = settingsService.read();

        // A folder counts only when it lies strictly inside the root. Example: with root /music, a
        // musicFolder of /music/downloads is pruned, while /music itself or /other is ignored.
        Set<Path> excluded = Stream.of(settings.musicFolder(), settings.videoFolder())
                .filter(Objects::nonNull)
                .map(folder -> Path.of(folder).toAbsolutePath().normalize())
                .filter(folder -> folder.startsWith(root) && !folder.equals(root))
                .collect(Collectors.toSet());

        List<LocalFileModel> files = new ArrayList<>();
        // The anonymous visitor cannot reassign a local variable, so the folder count is kept in a
        // mutable holder.
        AtomicInteger folders = new AtomicInteger();

        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) {
                // The root is always entered, even if it is hidden, and is never counted among the
                // folders.
                if (directory.equals(root)) {
                    return FileVisitResult.CONTINUE;
                }

                // Skipped subtrees are neither descended into nor counted, so nothing beneath an
                // excluded or hidden folder appears in the results.
                if (excluded.contains(directory) || attributes.isOther() || hidden(attributes)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                // This counts every entered subdirectory at any depth, excluding the root.
                folders.incrementAndGet();
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                // hidden only ever returns true for DOS-style attributes, so on other file systems
                // dot-files are listed like any other audio file.
                if (attributes.isRegularFile() && !hidden(attributes) && audio(file)) {
                    files.add(new LocalFileModel(
                            root.relativize(file).toString().replace('\\', '/'),
                            attributes.size(), attributes.lastModifiedTime().toMillis()));
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                // Returning CONTINUE skips only the unreadable entry; the rest of the walk goes
                // on.
                LOGGER.warn("No se pudo leer <{}> de la carpeta de música local", file, e);
                return FileVisitResult.CONTINUE;
            }
        });

        // The ROOT-locale lowercase sort puts "B.mp3" before "c.mp3", whatever their case.
        files.sort(Comparator.comparing(file -> file.path().toLowerCase(Locale.ROOT)));
        return new LocalInventoryModel(files, folders.get(), excluded.stream()
                .map(Path::toString)
                .sorted()
                .toList());
    }

    /**
     * The match is exact and case-sensitive against a full fresh walk, so every call re-reads the
     * whole tree.
     */
    private LocalFileModel song(Path source, String path) throws IOException {
        return inventory(source).files().stream()
                .filter(file -> file.path().equals(path))
                .findFirst()
                .orElseThrow(NotFoundException::new);
    }

    private Map<String, LocalSongDetailsModel> probe(Path source, List<LocalFileModel> files) {
        LOGGER.info("Leyendo los tags de <{}> canciones locales...", files.size());
        long start = System.currentTimeMillis();
        Map<String, LocalSongDetailsModel> details = new HashMap<>();
        // Closing the executor at the end of the block waits for the submitted tasks, so no probe
        // outlives this method.
        try (ExecutorService executor = ExecutorBuilder.build("local-probe")) {
            // One task is submitted per file; the probes semaphore, not the executor, bounds how
            // many ffprobe processes run at once.
            List<Future<LocalSongDetailsModel>> futures = files.stream()
                    .map(file -> executor.submit(() -> probe(source, file)))
                    .toList();

            for (Future<LocalSongDetailsModel> future : futures) {
                // Futures are awaited in submission order. The single-file probe turns any
                // exception raised after taking a permit into a blank reading, so an
                // ExecutionException here comes from an interruption while waiting for a permit,
                // or from an Error.
                LocalSongDetailsModel song = future.get();
                details.put(song.path(), song);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is wrapped, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new BusinessException("La lectura de los tags de las canciones locales se interrumpió", e);
        } catch (ExecutionException e) {
            throw new BusinessException("Los tags de una canción local no se pudieron leer", e.getCause());
        }

        LOGGER.info("Tags de <{}> canciones locales leídos {}", files.size(), AppUtils.elapsedTime(start));
        return details;
    }

    private LocalSongDetailsModel probe(Path source, LocalFileModel file) throws InterruptedException {
        // The permit is taken before the try, so the finally block releases only a permit that was
        // actually acquired and the count stays balanced.
        probes.acquire();
        try {
            // Format tags are checked before stream tags; artist falls back to album_artist.
            String output = ProcessUtils.run(List.of(
                            mediaToolsService.executable("ffprobe.exe").toString(),
                            "-v", "error",
                            "-show_entries", "format=duration:format_tags:stream_tags",
                            "-of", "json",
                            source.resolve(file.path()).toString()),
                    mediaToolsService.folder(), PROBE_TIMEOUT);

            // Only the span from the first '{' to the last '}' is decoded, which drops any text
            // printed around the JSON, for example a warning line before it.
            int start = output.indexOf('{');
            int end = output.lastIndexOf('}');
            if (start < 0 || end < start) {
                // A blank reading still records size and mtime, so songs caches it and will not
                // probe the file again until the file changes.
                return new LocalSongDetailsModel(file.path(), file.size(), file.modified(), null, null, null, null, null);
            }

            FfprobeDto dto = JsonUtils.decode(output.substring(start, end + 1), FfprobeDto.class);
            // List order is lookup priority: format tags first, then each stream's tags in stream
            // order.
            List<Map<String, String>> tags = new ArrayList<>();
            if (dto.format() != null && dto.format().tags() != null) {
                tags.add(dto.format().tags());
            }
            Objects.requireNonNullElse(dto.streams(), List.<FfprobeStreamDto>of()).stream()
                    .map(FfprobeStreamDto::tags)
                    .filter(Objects::nonNull)
                    .forEach(tags::add);

            // A missing, unparseable or non-positive duration ends up as null.
            Integer duration = Optional.ofNullable(dto.format())
                    .map(FfprobeFormatDto::duration)
                    .flatMap(this::seconds)
                    .orElse(null);

            return new LocalSongDetailsModel(file.path(), file.size(), file.modified(),
                    tag(tags, "title"),
                    tag(tags, "artist", "album_artist"),
                    duration,
                    // The CUID tag is only read here, never written.
                    tag(tags, "CUID"),
                    null);
        } catch (Exception e) {
            // Any failure, such as a timeout, an error exit or malformed JSON, gives a blank
            // reading instead of failing the whole batch.
            LOGGER.warn("ffprobe no puede leer la canción local <{}>", file.path(), e);
            return new LocalSongDetailsModel(file.path(), file.size(), file.modified(), null, null, null, null, null);
        } finally {
            probes.release();
        }
    }

    /** First non-blank value among the keys in priority order; keys are matched ignoring case. */
    private String tag(List<Map<String, String>> groups, String... keys) {
        // Keys form the outer loop, so every group is searched for "artist" before any group is
        // checked for "album_artist". Example: format tags with album_artist "X" and stream tags
        // with artist "Y" yield "Y".
        for (String key : keys) {
            for (Map<String, String> group : groups) {
                Optional<String> value = group.entrySet().stream()
                        .filter(entry -> entry.getKey().equalsIgnoreCase(key)
                                && entry.getValue() != null && !entry.getValue().isBlank())
                        .map(entry -> entry.getValue().strip())
                        .findFirst();
                if (value.isPresent()) {
                    return value.get();
                }
            }
        }
        return null;
    }

    private Optional<Integer> seconds(String duration) {
        try {
            // The positive check runs before rounding: "215.5" gives 216, "0.4" passes and rounds
            // to 0, and "NaN" or "Infinity" parse but are dropped.
            return Optional.of(Double.parseDouble(duration))
                    .filter(seconds -> Double.isFinite(seconds) && seconds > 0)
                    .map(seconds -> (int) Math.round(seconds));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private LocalSongModel song(LocalFileModel file, LocalSongDetailsModel details) {
        // Taking the text after the last '/' works because inventory paths always use forward
        // slashes.
        String name = file.path().substring(file.path().lastIndexOf('/') + 1);
        // Example: "01 - Intro.mp3" gives base "01 - Intro" and fallback "Intro". "01.mp3" keeps
        // "01", since the pattern needs a separator or whitespace after the digits.
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String fallback = TRACK_NUMBER.matcher(base).replaceFirst("").strip();

        // The tag title wins. If stripping the number leaves nothing, as with base "12 ", the
        // unstripped base is used.
        String title = details != null && details.title() != null
                ? details.title()
                : fallback.isEmpty() ? base : fallback;

        // The last argument is true whenever any reading exists, including a blank one from a
        // failed probe.
        return new LocalSongModel(
                identity(details),
                file.path(),
                title,
                details != null ? details.artist() : null,
                details != null ? details.duration() : null,
                file.size(), file.modified(),
                details != null);
    }

    /**
     * Example: CUID "abc" gives "local:abc". Without a CUID the SHA-256 form is used, and a
     * reading with neither, or no reading, gets a null identity.
     */
    private String identity(LocalSongDetailsModel details) {
        if (details == null) {
            return null;
        }
        if (details.cuid() != null) {
            return "local:%s".formatted(details.cuid());
        }
        return details.sha256() != null ? "local:sha256:%s".formatted(details.sha256()) : null;
    }

    private boolean hidden(BasicFileAttributes attributes) {
        return attributes instanceof DosFileAttributes dos && (dos.isHidden() || dos.isSystem());
    }

    private boolean audio(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 excludes names such as ".mp3" that start with their only dot, and lowercasing
        // lets "SONG.MP3" match.
        return dot > 0 && AUDIO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private Optional<Path> configuredSource() {
        // Only the setting's presence is checked here; songs and source each decide separately
        // what to do when the path is not a directory.
        return Optional.ofNullable(settingsService.read().localMusicFolder())
                .map(folder -> Path.of(folder).toAbsolutePath().normalize());
    }

    /**
     * The configured local-music source, verified to still exist.
     *
     * @return the absolute source path
     * @throws LocalMusicUnavailableException when no source is configured or
     *                                        it is no longer a directory
     */
    public Path source() {
        Path source = configuredSource()
                .orElseThrow(() -> new LocalMusicUnavailableException("no hay carpeta de música local configurada en los ajustes"));

        if (!Files.isDirectory(source)) {
            throw new LocalMusicUnavailableException("la carpeta de música local <%s> ya no existe".formatted(source));
        }

        return source;
    }
}
