/*
 * Gives each writable local song (mp3, m4a or wma) a random UUID in a CUID tag, and records a
 * whole-file SHA-256 for songs of any other extension. start runs assign on a background task,
 * guarded by the running flag and a wake lock; assignNew runs it on the caller's thread once
 * identity has been enabled. assign is serialized by lock and submits one write per song that
 * needs an id; rewrite bounds the number of concurrent rewrites with a semaphore. Each rewrite
 * runs ffmpeg into a sibling part file and checks it with ffprobe and an audio-stream hash before
 * atomically moving it over the original. The pending, processed and assigned counters are reset
 * by each assign and read by status.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.LocalMusicRepository;
import com.talnonex.domain.models.LocalAudioProbeModel;
import com.talnonex.domain.models.LocalFileModel;
import com.talnonex.domain.models.LocalIdentityFailureModel;
import com.talnonex.domain.models.LocalIdentityStatusModel;
import com.talnonex.domain.models.LocalSongDetailsModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.async.ExecutorBuilder;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.LocalIdentityBusyException;
import com.talnonex.infra.exceptions.LocalMusicUnavailableException;
import com.talnonex.infra.power.WakeLock;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.ProcessUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

/**
 * Asigna un id único a las canciones locales escribiéndolo en los metadatos de los archivos: remuxa el audio a una
 * copia temporal, comprueba que el audio y las demás etiquetas no cambien y reemplaza el original conservando sus
 * fechas.
 *
 * En los archivos MP3 conserva la versión ID3v2 del archivo y, si la copia con ID3v2.3 no se verifica, reintenta con
 * ID3v2.4. Si el archivo tenía una etiqueta ID3v1 al final, también la escribe. Los demás formatos quedan con su
 * etiqueta nativa.
 */
public class LocalIdentityService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalIdentityService.class);

    /**
     * Metadata key that holds the id; ffprobe reports tag names in lowercase, so it is read back
     * as "cuid".
     */
    private static final String TAG = "CUID";

    /**
     * Maps a lowercase extension to the ffmpeg output format; its keys alone decide which files
     * are writable.
     */
    private static final Map<String, String> MUXERS = Map.of(
            "mp3", "mp3",
            "m4a", "ipod",
            "wma", "asf"
    );

    /**
     * Lowercase tag names that verify lets differ between original and copy; the id tag is
     * included so a rewrite of other tags never fails on it.
     */
    private static final Set<String> VOLATILE_TAGS = Set.of(
            "encoder",
            "creation_time",
            "major_brand",
            "minor_version",
            "compatible_brands",
            TAG.toLowerCase(Locale.ROOT)
    );
    /**
     * Limit applied to every ffmpeg and ffprobe process run by this class.
     */
    private static final Duration FFMPEG_TIMEOUT = Duration.ofMinutes(5);
    /**
     * An ID3v1 tag occupies the last 128 bytes of the file and starts with "TAG".
     */
    private static final int ID3V1_BYTES = 128;
    /**
     * Values passed to ffmpeg's -id3v2_version option.
     */
    private static final String ID3V2_3 = "3";
    private static final String ID3V2_4 = "4";

    private final LocalMusicRepository repository;
    private final LocalMusicService localMusicService;
    private final CatalogService catalogService;
    private final MediaToolsService mediaToolsService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    private final WakeLock wakeLock;

    /**
     * Serializes whole assign runs, so start and assignNew never scan or save details at the same
     * time.
     */
    private final Object lock = new Object();
    /**
     * True while a start run is active; it is set by compareAndSet in start and cleared in that
     * task's finally.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Progress of the current or last assign run, exposed through status.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicInteger processed = new AtomicInteger();
    private final AtomicInteger assigned = new AtomicInteger();

    /**
     * Caps concurrent rewrites at one less than the processor count, but never below one: 8
     * processors allow 7 writers, 1 processor allows 1. It also applies to direct callers of
     * rewrite.
     */
    private final Semaphore writes = new Semaphore(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

    /**
     * Crea el servicio de identidad de las canciones locales.
     *
     * @param repository        el repositorio de los detalles y tareas
     * @param localMusicService el servicio para leer y escribir los detalles de la música local
     * @param catalogService    el servicio del catálogo
     * @param mediaToolsService el servicio de herramientas de audio y video
     * @param notificationService el servicio de notificaciones
     * @param asyncExecutor     el ejecutor de tareas asíncronas
     * @param wakeLock          el evitador de suspensión
     */
    public LocalIdentityService(LocalMusicRepository repository, LocalMusicService localMusicService,
                                CatalogService catalogService, MediaToolsService mediaToolsService,
                                NotificationService notificationService, AsyncExecutor asyncExecutor,
                                WakeLock wakeLock) {
        this.repository = repository;
        this.localMusicService = localMusicService;
        this.catalogService = catalogService;
        this.mediaToolsService = mediaToolsService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
        this.wakeLock = wakeLock;
    }

    /**
     * Obtiene el estado de la asignación de las identidades.
     *
     * @return el estado
     */
    public LocalIdentityStatusModel status() {
        Path source = localMusicService.source();
        List<LocalFileModel> files = inventory(source);

        // If two stored details share a path, the first one is kept.
        Map<String, LocalSongDetailsModel> details = repository.readSongDetails().stream()
                .collect(Collectors.toMap(LocalSongDetailsModel::path, d -> d, (a, b) -> a));

        // Counts only files that are in the current inventory and whose stored detail has an id.
        int tagged = (int) files.stream().filter(f ->
                details.containsKey(f.path()) && details.get(f.path()).cuid() != null).count();

        // Files of non-writable extensions are identified by hash rather than by a written id.
        int fallback = (int) files.stream().filter(f -> !writable(f.path())).count();

        return new LocalIdentityStatusModel(running.get(), repository.isIdentityEnabled(),
                files.size(), tagged, fallback, pending.get(), processed.get(), assigned.get(),
                repository.readIdentityFailures());
    }

    /**
     * Inicia la asignación de las identidades en segundo plano hasta completarse.
     */
    public void start() {
        Path source = localMusicService.source();

        // Checked before claiming the running flag, so a missing tool never leaves the flag set.
        if (!mediaToolsService.ready()) {
            throw new LocalMusicUnavailableException("las herramientas multimedia aún no están instaladas");
        }

        // A second start while one is running throws instead of queuing.
        if (!running.compareAndSet(false, true)) {
            throw new LocalIdentityBusyException();
        }

        // The finally block releases the wake lock and clears running on every exit, including
        // exceptions that are not BusinessException.
        asyncExecutor.run(() -> {
            wakeLock.acquire();
            try {
                assign(source);

                // Identity is enabled only after a full run, which is what lets assignNew do
                // anything afterwards.
                repository.enableIdentity();

                // Reads back the failures that assign just saved.
                int failures = repository.readIdentityFailures().size();

                notificationService.send(
                        "Ids de las canciones locales asignados",
                        failures == 0 ? "Cada canción local tiene su id."
                                : "%d canciones locales fallaron.".formatted(failures),
                        "#songs/local"
                );
            } catch (BusinessException e) {
                LOGGER.error("La asignación de los ids de las canciones locales falló", e);
                notificationService.send("La asignación de ids de las canciones locales falló",
                        e.getMessage(), "#songs/local");
            } finally {
                wakeLock.release();
                running.set(false);
            }
        });
    }

    /**
     * Asigna la identidad a las canciones nuevas, sin asignarla manualmente de nuevo.
     */
    public void assignNew() {
        // Does nothing until a start run has completed and enabled identity.
        if (!repository.isIdentityEnabled()) {
            return;
        }

        if (!mediaToolsService.ready()) {
            LOGGER.warn("Las herramientas multimedia aún no están instaladas," +
                    " las canciones locales nuevas se quedan sin id");
            return;
        }

        // Blocks on lock if a start run is still assigning.
        assign(localMusicService.source());
    }

    private void assign(Path source) {
        // The counters and the saved details belong to a single run at a time.
        synchronized (lock) {
            LOGGER.info("Asignando los ids de las canciones locales de <{}>...", source);
            long start = System.currentTimeMillis();

            List<LocalFileModel> files = inventory(source);

            // Copied into a mutable map because entries are replaced as hashes and new ids arrive;
            // every inventory path is expected to have an entry.
            Map<String, LocalSongDetailsModel> details = new HashMap<>(localMusicService.identify(source, files));

            Set<String> seen = new HashSet<>();
            List<LocalFileModel> missing = new ArrayList<>();
            for (LocalFileModel file : files) {
                LocalSongDetailsModel song = details.get(file.path());

                // Non-writable files get a stored SHA-256 instead of a written id and are never
                // queued.
                if (!writable(file.path())) {
                    details.put(file.path(), withHash(source, song));
                    continue;
                }

                // A file is queued when it has no id or when an earlier file in inventory order
                // already claimed the same id, compared case-insensitively. Example: A and B both
                // carry "AbC"; A adds "abc" to seen and keeps its id, and B is queued for a new
                // one.
                if (song.cuid() == null || !seen.add(song.cuid().toLowerCase(Locale.ROOT))) {
                    missing.add(file);
                }
            }

            // The counters are reset before any write is submitted, so status sees the full
            // pending count.
            pending.set(missing.size());
            processed.set(0);
            assigned.set(0);

            List<LocalIdentityFailureModel> failures = new ArrayList<>();
            // Path to previous id, only for files whose duplicated id gets replaced.
            Map<String, String> copied = new HashMap<>();

            // Closing the executor ends the block only after the submitted writes have been dealt
            // with.
            try (ExecutorService executor = ExecutorBuilder.build("local-identity")) {
                Map<LocalFileModel, Future<LocalSongDetailsModel>> writes = new HashMap<>();
                // All writes are submitted before any result is awaited so they run in parallel,
                // limited by the semaphore inside rewrite.
                missing.forEach(file -> writes.put(file,
                        executor.submit(() -> write(source, file, details.get(file.path())))));

                // Results are collected in inventory order; each get blocks until that file's
                // write ends.
                for (LocalFileModel file : missing) {
                    try {
                        // Read before the entry is replaced; it is non-null only for a file queued
                        // because of a duplicate id.
                        String repeated = details.get(file.path()).cuid();
                        details.put(file.path(), writes.get(file).get());

                        if (repeated != null) {
                            copied.put(file.path(), repeated);
                        }

                        assigned.incrementAndGet();
                    } catch (ExecutionException e) {
                        LOGGER.error("No se pudo escribir el id de la canción local <{}>", file.path(), e.getCause());
                        failures.add(new LocalIdentityFailureModel(file.path(), e.getCause().getMessage()));
                    }
                    processed.incrementAndGet();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new BusinessException("La asignación de los ids de las canciones locales se interrumpió", e);
            } finally {
                // Runs even after an interruption, so ids already written into files are still
                // saved; entries missing from the map are dropped.
                localMusicService.saveDetails(files.stream().map(f -> details.get(f.path()))
                        .filter(Objects::nonNull).toList());

                repository.saveIdentityFailures(failures);
            }

            // For each replaced duplicate, the catalog entry under the old local id is copied to
            // the new one.
            copied.forEach((path, repeated) ->
                    catalogService.copySong("local:%s".formatted(repeated), "local:%s".formatted(details.get(path).cuid())));

            catalogService.refreshInBackground();

            LOGGER.info("Asignados <{}> ids a las canciones locales, <{}> fallidos {}", assigned.get(),
                    failures.size(), AppUtils.elapsedTime(start));
        }
    }

    private LocalSongDetailsModel write(Path source, LocalFileModel file, LocalSongDetailsModel song) throws InterruptedException, IOException {
        Path target = source.resolve(file.path());
        // A fresh random UUID for every write, including files that had a duplicate id.
        String id = UUID.randomUUID().toString();

        rewrite(target, Map.of(TAG, id));

        // The size is read again because remuxing changes it; the modified time is kept because
        // rewrite restores the file's times.
        return new LocalSongDetailsModel(song.path(), Files.size(target), song.modified(),
                song.title(), song.artist(), song.duration(), id, null);
    }

    /**
     * Remuxea el archivo, escribe los metadatos y remplaza el original.
     *
     * @param target   el archivo destino
     * @param metadata los metadatos a escribir o remplazar,
     *                 un valor vacío el metadato lo elimina
     * @throws InterruptedException por la interrupción de la tarea
     * @throws IOException segun el error
     */
    public void rewrite(Path target, Map<String, String> metadata) throws InterruptedException, IOException {
        // The permit is taken before the try, so an interrupted wait has nothing to release.
        writes.acquire();
        // Sibling part file, e.g. "song.mp3" becomes "song.mp3.cuid.part", kept in the same folder
        // so the final move can be atomic.
        Path part = target.resolveSibling("%s.cuid.part".formatted(target.getFileName()));
        try {
            // The attributes, tags, stream count and audio hash of the original are all captured
            // before the copy and serve as its baseline.
            BasicFileAttributes attributes = Files.readAttributes(target, BasicFileAttributes.class);
            LocalAudioProbeModel before = probe(target);
            String audio = audioHash(target);
            copy(target, part, metadata, before, audio);
            // Restores the original's modified and creation times on the copy; null leaves the
            // access time untouched.
            Files.getFileAttributeView(part, BasicFileAttributeView.class)
                    .setTimes(attributes.lastModifiedTime(), null, attributes.creationTime());
            replace(part, target);
        } finally {
            // After a successful move the part file no longer exists; after any failure this
            // removes the leftover. A leftover that can't be deleted neither hides the original
            // error nor keeps the permit.
            try {
                Files.deleteIfExists(part);
            } catch (IOException e) {
                LOGGER.warn("No se pudo borrar el archivo parcial <{}>", part, e);
            } finally {
                writes.release();
            }
        }
    }

    /**
     * Obtiene los metadatos del archivo.
     *
     * @param target el archivo destino
     * @return los metadatos con los nombres en minúsculas
     */
    public Map<String, String> tags(Path target) {
        return probe(target).tags();
    }

    /**
     * Evalúa si se puede escribir la identidad de la canción o se usa su hash como respaldo.
     *
     * @param path el nombre o la ruta del archivo
     * @return {@code true} para el archivo escribible
     */
    public boolean writable(String path) {
        // Decided by extension alone: "a/B.MP3" is writable, "x.flac" is not.
        return MUXERS.containsKey(extension(path));
    }

    private void replace(Path part, Path target) throws IOException {
        // A read-only flag is cleared so the original can be replaced, then set again on the
        // replaced file whether or not the move succeeded.
        DosFileAttributeView attributes = Files.getFileAttributeView(target, DosFileAttributeView.class);
        boolean readOnly = attributes.readAttributes().isReadOnly();

        if (readOnly) {
            attributes.setReadOnly(false);
        }

        try {
            // With ATOMIC_MOVE the path holds either the old file or the complete copy, never a
            // partial one.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            if (readOnly) {
                attributes.setReadOnly(true);
            }
        }
    }

    private void copy(Path target, Path part, Map<String, String> metadata, LocalAudioProbeModel before,
                      String audio) throws IOException {
        // Only mp3 files get an ID3v2 version; for every other format version stays null.
        boolean mp3 = "mp3".equals(extension(target.getFileName().toString()));
        String version = mp3 ? id3v2Version(target) : null;

        try {
            copy(target, part, metadata, version, before, audio);
        } catch (BusinessException e) {
            // A failed copy is retried with ID3v2.4 only when the original was treated as ID3v2.3;
            // any other failure is rethrown.
            if (!ID3V2_3.equals(version)) {
                throw e;
            }

            copy(target, part, metadata, ID3V2_4, before, audio);
        }
    }

    private void copy(Path target, Path part, Map<String, String> metadata, String version, LocalAudioProbeModel before,
                      String audio) throws IOException {
        // ID3v1 is considered only for mp3 files, and only when the original ends with such a tag.
        boolean id3v1 = version != null && hasId3v1(target);

        try {
            copy(target, part, metadata, version, id3v1, before, audio);
        } catch (BusinessException e) {
            // If writing ID3v1 fails, one more attempt is made without it. An ID3v2.3 mp3 with
            // ID3v1 can therefore run ffmpeg four times: (3, v1), (3, none), (4, v1), (4, none).
            if (!id3v1) {
                throw e;
            }

            copy(target, part, metadata, version, false, before, audio);
        }
    }

    private void copy(Path target, Path part, Map<String, String> metadata, String version, boolean id3v1,
                      LocalAudioProbeModel before, String audio) throws IOException {
        ProcessUtils.run(command(target, part, metadata, version, id3v1), mediaToolsService.folder(), FFMPEG_TIMEOUT);

        // Every attempt overwrites the same part file, because the command passes -y, and checks
        // it before it can be accepted.
        verify(before, audio, probe(part), audioHash(part), metadata);
    }

    private List<String> command(Path target, Path part, Map<String, String> metadata, String version,
                                 boolean id3v1) throws IOException {
        String extension = extension(target.getFileName().toString());

        // Maps every stream and the global metadata and copies the packets without re-encoding.
        List<String> command = new ArrayList<>(List.of(
                mediaToolsService.executable("ffmpeg.exe").toString(),
                "-hide_banner", "-loglevel", "error", "-y",
                "-i", target.toString(),
                "-map", "0",
                "-map_metadata", "0",
                "-c", "copy"
        ));

        if (version != null) {
            command.addAll(List.of("-id3v2_version", version));
        }

        if (id3v1) {
            command.addAll(List.of("-write_id3v1", "1"));
        }

        // Lets the mp4 muxer write arbitrary keys such as CUID as metadata.
        if ("m4a".equals(extension)) {
            command.addAll(List.of("-movflags", "use_metadata_tags"));
        }

        // An empty value produces "name=", which removes that tag.
        metadata.forEach((name, value) -> command.addAll(List.of(
                "-metadata", "%s=%s".formatted(name, value)
        )));

        // The output format is named explicitly because the ".part" extension does not identify
        // it.
        command.addAll(List.of("-f", MUXERS.get(extension), part.toString()));

        return command;
    }

    /**
     * Reads the first four bytes: "ID3" followed by major version byte 4 yields "4", and anything
     * else, including a file without an ID3v2 header, yields "3".
     */
    private String id3v2Version(Path target) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "r")) {
            byte[] header = new byte[4];
            file.readFully(header);

            return header[0] == 'I'
                    && header[1] == 'D'
                    && header[2] == '3'
                    && header[3] == 4
                    ? ID3V2_4 : ID3V2_3;
        }
    }

    private boolean hasId3v1(Path target) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "r")) {
            // Files shorter than an ID3v1 tag cannot contain one.
            if (file.length() < ID3V1_BYTES) {
                return false;
            }

            byte[] header = new byte[3];
            file.seek(file.length() - ID3V1_BYTES);
            file.readFully(header);

            return header[0] == 'T' && header[1] == 'A' && header[2] == 'G';
        }
    }

    private void verify(LocalAudioProbeModel before, String audio, LocalAudioProbeModel after,
                        String copiedAudio, Map<String, String> metadata) {
        // Lowercased to match the names reported by probe.
        Set<String> written = metadata.keySet().stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());

        metadata.forEach((name, value) -> {
            if (!holds(after.tags().get(name.toLowerCase(Locale.ROOT)), value)) {
                throw new BusinessException("el tag <%s> no se escribió".formatted(name));
            }
        });

        // Checks run in order: requested tags, then audio hash, then stream count, then the
        // remaining original tags; the first mismatch throws.
        if (!audio.equals(copiedAudio)) {
            throw new BusinessException("el audio de la copia es distinto");
        }
        if (before.streams() != after.streams()) {
            throw new BusinessException("la copia perdió un stream");
        }

        // Each original tag that is neither volatile nor requested must reappear with the same
        // value; tags that only the copy has are not checked.
        before.tags().forEach((name, value) -> {
            if (!VOLATILE_TAGS.contains(name) && !written.contains(name) && !value.equals(after.tags().get(name))) {
                throw new BusinessException("la copia cambió el tag <%s>".formatted(name));
            }
        });
    }

    private boolean holds(String actual, String value) {
        // An empty requested value means removal: an absent or blank tag passes.
        if (value.isEmpty()) {
            return actual == null || actual.isBlank();
        }

        // Otherwise the read-back must equal the value or extend it after a slash: "3" accepts "3"
        // and "3/12", but not "30".
        return value.equals(actual) || (actual != null && actual.startsWith("%s/".formatted(value)));
    }

    private LocalAudioProbeModel probe(Path file) {
        // The input format is forced because the part file's name has no usable extension.
        String output = ProcessUtils.run(List.of(
                mediaToolsService.executable("ffprobe.exe").toString(),
                "-v", "error",
                "-show_entries", "format_tags:stream=index:stream_tags",
                "-of", "json",
                "-f", demuxer(file),
                file.toString()
        ), mediaToolsService.folder(), FFMPEG_TIMEOUT);

        // Parses only the text from the first '{' to the last '}', skipping anything printed
        // around the JSON.
        JsonNode root = JsonUtils.mapper().readTree(output.substring(
                output.indexOf('{'), output.lastIndexOf('}') + 1));

        Map<String, String> tags = new HashMap<>();
        // Format-level tags are stored first and overwrite each other by lowercase name.
        root.path("format").path("tags").properties().forEach(tag ->
                tags.put(tag.getKey().toLowerCase(Locale.ROOT), tag.getValue().asString()));

        // Stream tags fill in only names still absent, so format tags win, and among streams the
        // earliest stream wins.
        root.path("streams").forEach(stream -> stream.path("tags").properties().forEach(tag ->
                tags.putIfAbsent(tag.getKey().toLowerCase(Locale.ROOT), tag.getValue().asString())));

        return new LocalAudioProbeModel(root.path("streams").size(), tags);
    }

    /**
     * Strips ".cuid.part" so a copy is read with the same format as its original:
     * "song.m4a.cuid.part" becomes "song.m4a", then "mp4".
     */
    private String demuxer(Path file) {
        String name = file.getFileName().toString().replaceFirst("\\.cuid\\.part$", "");
        // m4a is read with the mp4 demuxer because "ipod" is only an output format; extensions
        // outside MUXERS give null.
        return "m4a".equals(extension(name)) ? "mp4" : MUXERS.get(extension(name));
    }

    /**
     * Hashes the packets of the first audio stream only, copied without decoding, so changes to
     * tags do not affect the result.
     */
    private String audioHash(Path file) {
        String output = ProcessUtils.run(List.of(
                mediaToolsService.executable("ffmpeg.exe").toString(),
                "-hide_banner", "-loglevel", "error",
                "-f", demuxer(file), "-i", file.toString(),
                "-map", "0:a:0", "-c", "copy",
                "-f", "hash", "-hash", "sha256", "-"
        ), mediaToolsService.folder(), FFMPEG_TIMEOUT);

        // The whole "SHA256=..." line is returned and compared as text; output without it fails
        // the copy.
        return output.lines().filter(line -> line.startsWith("SHA256="))
                .findFirst()
                .orElseThrow(() -> new BusinessException("el hash del audio no se puede leer"));
    }

    private LocalSongDetailsModel withHash(Path source, LocalSongDetailsModel song) {
        // An already stored hash is reused without reading the file.
        if (song.sha256() != null) {
            return song;
        }

        try (DigestInputStream input = new DigestInputStream(
                Files.newInputStream(source.resolve(song.path())), MessageDigest.getInstance("SHA-256"))) {

            // Streams the entire file through the digest and discards the bytes.
            input.transferTo(OutputStream.nullOutputStream());

            // The hash is stored as lowercase hex with no id.
            return new LocalSongDetailsModel(song.path(), song.size(), song.modified(), song.title(),
                    song.artist(), song.duration(), null, HexFormat.of().formatHex(input.getMessageDigest().digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("No se pudo calcular el hash de la canción local <{}>", song.path(), e);
            // A file that cannot be read keeps its detail without a hash and does not stop the
            // run.
            return song;
        }
    }

    private List<LocalFileModel> inventory(Path source) {
        try {
            // An unreadable music folder becomes LocalMusicUnavailableException, with the folder
            // and cause in the message.
            return localMusicService.inventory(source).files();
        } catch (IOException e) {
            throw new LocalMusicUnavailableException("la carpeta de música local <%s> no se puede leer: %s".formatted(source, e.getMessage()));
        }
    }

    private String extension(String name) {
        // Takes the text after the last dot, in lowercase: "Track.M4A" gives "m4a", and a name
        // without a dot is returned whole in lowercase.
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }
}
