/*
 * Analyzes and downloads videos by running yt-dlp from the media tools folder, then lists, plays,
 * reveals and trashes the files in the configured video folder. analyze asks yt-dlp for JSON
 * metadata and builds one quality per distinct video height, plus a final audio-only entry.
 * download reuses analyze to check the requested quality, records a RUNNING entry and hands run to
 * the async executor. run waits for one of two semaphore slots, runs yt-dlp, and replaces the
 * entry with DONE or FAILED. The in-memory download history is shared across threads, guarded by
 * the instance monitor, and capped by save.
 */
package com.talnonex.app.services;

import com.talnonex.domain.dtos.DownloadVideoDto;
import com.talnonex.domain.dtos.YtDlpFormatDto;
import com.talnonex.domain.dtos.YtDlpInfoDto;
import com.talnonex.domain.enums.VideoDownloadStateEnum;
import com.talnonex.domain.models.PlayerFileModel;
import com.talnonex.domain.models.VideoAnalysisModel;
import com.talnonex.domain.models.VideoDownloadModel;
import com.talnonex.domain.models.VideoFileModel;
import com.talnonex.domain.models.VideoQualityModel;
import com.talnonex.domain.models.VideoStatusModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.InvalidRequestBodyException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.infra.exceptions.VideoUnavailableException;
import com.talnonex.infra.power.WakeLock;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.ExplorerUtils;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.MediaTypeUtils;
import com.talnonex.utils.ProcessUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Videos con yt-dlp y ffmpeg.
 * <p>
 * Cada descarga se registra y se devuelve enseguida; el proceso corre en segundo plano con un tiempo límite
 * y el frontend la va consultando.
 */
public class VideoService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VideoService.class);

    private static final String AUDIO_QUALITY = "audio";
    /**
     * yt-dlp output template: the title cut to 150 bytes, the video id in square brackets, then
     * the extension. VIDEO_ID reads the id back from this shape.
     */
    private static final String OUTPUT = "%(title).150B [%(id)s].%(ext)s";
    private static final Set<String> PARTIAL_EXTENSIONS = Set.of(".part", ".ytdl", ".temp", ".tmp");
    /**
     * Matches an 11-character id in brackets just before the last extension, e.g. "Clip
     * [abcDEF12345].mp4" gives abcDEF12345. Names without that tail get a null id in files().
     */
    private static final Pattern VIDEO_ID = Pattern.compile("\\[([A-Za-z0-9_-]{11})]\\.[^.]+$");

    /**
     * At most two yt-dlp downloads run at once; further calls to run block in slots.acquire().
     */
    private static final int DOWNLOAD_SLOTS = 2;
    /**
     * History cap enforced by save. RUNNING entries are never evicted, so the map can stay above
     * this size.
     */
    private static final int KEPT_DOWNLOADS = 50;
    private static final String LINK = "#downloads/videos";

    /**
     * Both timeouts are handed to ProcessUtils.run, one for metadata and one for the whole
     * download.
     */
    private static final Duration ANALYZE_TIMEOUT = Duration.ofMinutes(2);
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(60);

    private final SettingsService settingsService;
    private final MediaToolsService mediaToolsService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    private final WakeLock wakeLock;

    // Si entran más descargas que ranuras van en cola, no se rechazan, para eso se usa un semáforo
    private final Semaphore slots = new Semaphore(DOWNLOAD_SLOTS);
    /**
     * Keyed by download UUID. LinkedHashMap is not thread-safe, so status, show and save touch it
     * only while holding this object's monitor.
     */
    private final Map<String, VideoDownloadModel> downloads = new LinkedHashMap<>();

    public VideoService(
            SettingsService settingsService,
            MediaToolsService mediaToolsService,
            NotificationService notificationService,
            AsyncExecutor asyncExecutor,
            WakeLock wakeLock
    ) {
        this.settingsService = settingsService;
        this.mediaToolsService = mediaToolsService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
        this.wakeLock = wakeLock;
    }

    /**
     * Copies the values under the lock so callers get a stable snapshot, newest start first. The
     * folder string comes straight from settings and may be null.
     */
    public synchronized VideoStatusModel status() {
        List<VideoDownloadModel> list = new ArrayList<>(downloads.values());
        list.sort(Comparator.comparingLong(VideoDownloadModel::startedAt).reversed());
        return new VideoStatusModel(settingsService.read().videoFolder(), list);
    }

    /**
     * Consulta a yt-dlp sin descargar nada y arma las calidades disponibles con sus pesos estimados.
     */
    public VideoAnalysisModel analyze(String url) {
        // Checked before starting the process, so a missing toolset fails fast instead of at
        // process start.
        if (!mediaToolsService.ready())
            throw new VideoUnavailableException("las herramientas multimedia a\u00fan no est\u00e1n instaladas");
        LOGGER.info("Analizando el video <{}>...", url);
        long start = System.currentTimeMillis();
        // --dump-single-json prints metadata without downloading. The "--" ends option parsing, so
        // a URL beginning with "-" is not read as a yt-dlp option.
        String output = ProcessUtils.run(
                List.of(ytDlp(), "--ignore-config", "--no-playlist", "--no-warnings", "--dump-single-json", "--", url),
                mediaToolsService.folder(), ANALYZE_TIMEOUT
        );
        // Keeps only the span from the first '{' to the last '}', dropping any text yt-dlp prints
        // around the JSON. If no such span exists, a BusinessException is thrown.
        int open = output.indexOf('{');
        int close = output.lastIndexOf('}');
        if (open < 0 || close < open) {
            throw new BusinessException("yt-dlp no respondi\u00f3 ninguna informaci\u00f3n sobre <%s>".formatted(url));
        }
        YtDlpInfoDto info = JsonUtils.decode(output.substring(open, close + 1), YtDlpInfoDto.class);
        // Null formats become an empty list, so the result then holds only the audio entry.
        List<YtDlpFormatDto> formats = Objects.requireNonNullElse(info.formats(), List.of());
        // el audio solo más pesado, se suma al peso de cada calidad de video
        Long audioSize = formats.stream()
                .filter(this::audioOnly)
                .map(this::size)
                .filter(Objects::nonNull)
                .max(Long::compare)
                .orElse(null);
        List<VideoQualityModel> qualities = new ArrayList<>();
        // One entry per distinct positive height, tallest first. For height 1080 the id is "1080"
        // and the label "1080p, MP4", and this id is what download later matches against.
        formats.stream()
                .filter(format -> hasVideo(format) && format.height() != null && format.height() > 0)
                .map(YtDlpFormatDto::height)
                .distinct()
                .sorted(Comparator.reverseOrder())
                .forEach(height -> qualities.add(new VideoQualityModel(
                        String.valueOf(height), "%dp, MP4".formatted(height), height, videoSize(formats, height, audioSize)
                )));
        // solo audio al final
        qualities.add(new VideoQualityModel(AUDIO_QUALITY, "Solo audio, MP3", null, audioSize));
        LOGGER.info("Video <{}> analizado con <{}> calidades {}", info.id(), qualities.size(), AppUtils.elapsedTime(start));
        // Channel falls back to uploader, and the duration in seconds is rounded, e.g. 212.6
        // becomes 213.
        return new VideoAnalysisModel(
                info.id(),
                info.title(),
                Optional.ofNullable(info.channel()).orElse(info.uploader()),
                info.duration() == null ? null : (int)Math.round(info.duration()),
                info.thumbnail(),
                qualities
        );
    }

    /**
     * Starts a download and returns its RUNNING record at once. folder() checks the tools and the
     * video folder before the slower analysis. The analysis itself runs on the caller's thread,
     * bounded by ANALYZE_TIMEOUT.
     */
    public VideoDownloadModel download(DownloadVideoDto data) {
        Path folder = folder();
        // Analizar ubica la calidad antes que el consumo de una ranura de descarga
        VideoAnalysisModel analysis = analyze(data.url());
        // The quality must be an id offered by this analysis, e.g. "720" only when a 720-pixel
        // video format exists, or "audio". Anything else is rejected as invalid input.
        VideoQualityModel quality = analysis.qualities().stream()
                .filter(qualityModel -> qualityModel.id().equals(data.quality()))
                .findFirst()
                .orElseThrow(() -> new InvalidRequestBodyException(
                        "Error de validaci\u00f3n del JSON: <quality> %s no se ofrece para este video".formatted(data.quality())
                ));
        VideoDownloadModel state = new VideoDownloadModel(
                UUID.randomUUID().toString(),
                analysis.videoId(),
                analysis.title(),
                quality.label(),
                VideoDownloadStateEnum.RUNNING,
                System.currentTimeMillis(),
                null,
                null,
                null
        );
        // The returned object stays RUNNING. run stores new records under the same id, so later
        // progress is seen only through status().
        save(state);
        asyncExecutor.run(() -> run(state, data, folder));
        return state;
    }

    /**
     * Lists direct regular files of the video folder, skipping partial downloads by
     * case-insensitive extension, newest modification first. An IOException from listing or from
     * reading attributes becomes a BusinessException.
     */
    public List<VideoFileModel> files() {
        Path folder = videoFolder();
        try (Stream<Path> stream = Files.list(folder)) {
            List<VideoFileModel> files = new ArrayList<>();
            for (Path path : stream.filter(Files::isRegularFile).toList()) {
                String name = path.getFileName().toString();
                // Parciales ignorados pq nos interesan los archivos
                if (PARTIAL_EXTENSIONS.stream().anyMatch(extension -> name.toLowerCase(Locale.ROOT).endsWith(extension))) {
                    continue;
                }
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                Matcher match = VIDEO_ID.matcher(name);
                files.add(new VideoFileModel(
                        name,
                        attributes.size(),
                        attributes.lastModifiedTime().toMillis(),
                        match.find() ? match.group(1) : null,
                        MediaTypeUtils.media(path).isPresent()
                ));
            }
            files.sort(Comparator.comparingLong(VideoFileModel::modifiedAt).reversed());
            return files;
        } catch (IOException exception) {
            LOGGER.error("No se pudo listar la carpeta de videos <{}>", folder, exception);
            throw new BusinessException("La carpeta de videos <%s> no se puede listar".formatted(folder), exception);
        }
    }

    /**
     * Throws VideoUnavailableException when no folder is configured or the path is not an existing
     * directory.
     */
    public Path videoFolder() {
        String path = settingsService.read().videoFolder();
        if (path == null) throw new VideoUnavailableException("no hay carpeta de videos configurada en los ajustes");
        Path folder = Path.of(path);
        if (!Files.isDirectory(folder)) throw new VideoUnavailableException("la carpeta de videos <%s> no existe".formatted(folder));
        return folder;
    }

    public void deleteFile(String name) {
        // videoFile confines the name to the video folder before anything is trashed.
        Path file = videoFile(name);
        try {
            ExplorerUtils.trash(file);
        } catch (IOException e) {
            LOGGER.error("No se pudo borrar el video <{}>", file, e);
            throw new BusinessException("El video <%s> no se puede borrar".formatted(name), e);
        }
    }

    public PlayerFileModel stream(String name) {
        Path file = videoFile(name);
        // Files with an unrecognized media type are reported as not found rather than served.
        String type = MediaTypeUtils.media(file).orElseThrow(NotFoundException::new);
        try {
            return new PlayerFileModel(file, type, Files.size(file));
        } catch (IOException e) {
            LOGGER.error("No se pudo leer el video <{}> para reproducirlo", file, e);
            throw new BusinessException("El video <%s> no se puede leer".formatted(name), e);
        }
    }

    public void showFile(String name) {
        ExplorerUtils.select(videoFile(name));
    }

    /**
     * Reveals a finished download's file. The lookup holds the lock, but the disk check runs
     * outside it. file is null for running or failed downloads, so those end in
     * VideoUnavailableException.
     */
    public void show(String id) {
        VideoDownloadModel download;
        synchronized (this) {
            download = Optional.ofNullable(downloads.get(id))
                    .orElseThrow(NotFoundException::new);
        }
        if (download.file() == null || !Files.isRegularFile(Path.of(download.file())))
            throw new VideoUnavailableException("el archivo de <%s> no est\u00e1 en disco".formatted(download.title()));
        ExplorerUtils.select(Path.of(download.file()));
    }

    /**
     * Background body of a download. The wake lock is taken before waiting for a slot, so queued
     * downloads also hold it. It is released in the outer finally on every outcome.
     */
    private void run(VideoDownloadModel state, DownloadVideoDto data, Path folder) {
        LOGGER.info("Descargando el video <{}> en <{}> en <{}>...", state.title(), state.quality(), folder);
        long start = System.currentTimeMillis();
        wakeLock.acquire();
        try {
            slots.acquire();
            // The slot is released in this inner finally only once acquired, so an interrupted
            // acquire never releases a slot it did not hold.
            try {
                // --print after_move:filepath makes yt-dlp print the final file path after it
                // moves the file. --paths sends output to the chosen folder, and --ffmpeg-location
                // points to the bundled tools.
                List<String> command = new ArrayList<>(List.of(
                        ytDlp(),
                        "--ignore-config", "--no-playlist", "--no-progress", "--no-warnings",
                        "--color", "never",
                        "--ffmpeg-location", mediaToolsService.folder().toString(),
                        "--windows-filenames", "--embed-metadata",
                        "--paths", folder.toString(),
                        "--output", OUTPUT,
                        "--print", "after_move:filepath"));
                // The audio choice takes the best audio stream and converts it to MP3 at 192K,
                // ignoring any height.
                if (AUDIO_QUALITY.equals(data.quality())) {
                    command.addAll(List.of(
                            "--format", "bestaudio/best",
                            "--extract-audio", "--audio-format", "mp3", "--audio-quality", "192K"
                    ));
                } else {
                    // El mejor video hasta la altura indicada con el mejor audio, o el mejor formato combinado hasta esa altura.
                    command.addAll(List.of(
                            "--format", "bestvideo[height<=%1$s]+bestaudio/best[height<=%1$s]".formatted(data.quality()),
                            "--merge-output-format", "mp4"
                    ));
                }
                // "--" again keeps the URL from being parsed as an option.
                command.addAll(List.of("--", data.url()));
                String output = ProcessUtils.run(command, mediaToolsService.folder(), DOWNLOAD_TIMEOUT);
                // --print after_move:filepath imprime la ruta final del archivo, se toma la última línea no vacía
                String file = output.lines()
                        .map(String::strip)
                        .filter(line -> !line.isEmpty())
                        .reduce((a, b) -> b)
                        .orElse(null);
                // DONE is stored even when no path line was printed, in which case file is null
                // and show() later rejects it.
                save(new VideoDownloadModel(
                        state.id(),
                        state.videoId(),
                        state.title(),
                        state.quality(),
                        VideoDownloadStateEnum.DONE,
                        state.startedAt(),
                        System.currentTimeMillis(),
                        file,
                        null
                ));
                LOGGER.info("Video <{}> descargado en <{}> {}", state.title(), file, AppUtils.elapsedTime(start));
                notificationService.send("Video descargado", state.title(), LINK);
            } finally {
                slots.release();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the executor thread. No notification is sent on this
            // path, unlike the general failure below.
            Thread.currentThread().interrupt();
            save(new VideoDownloadModel(
                    state.id(),
                    state.videoId(),
                    state.title(),
                    state.quality(),
                    VideoDownloadStateEnum.FAILED,
                    state.startedAt(),
                    System.currentTimeMillis(),
                    null,
                    "La descarga se interrumpi\u00f3"
            ));
        } catch (Exception exception) {
            // Any other failure, including one thrown by ProcessUtils.run, is stored as FAILED
            // with the exception message, which may be null.
            LOGGER.error("No se pudo descargar el video <{}> {}", state.title(), AppUtils.elapsedTime(start), exception);
            save(new VideoDownloadModel(
                    state.id(),
                    state.videoId(),
                    state.title(),
                    state.quality(),
                    VideoDownloadStateEnum.FAILED,
                    state.startedAt(),
                    System.currentTimeMillis(),
                    null,
                    exception.getMessage()
            ));
            notificationService.send("La descarga del video fall\u00f3", state.title(), LINK);
        } finally {
            wakeLock.release();
        }
    }

    /**
     * Guarda la descarga; pasado el tope del historial se purgan las terminadas más viejas.
     */
    private synchronized void save(VideoDownloadModel state) {
        // A put on an existing id keeps that entry's original position in the map. Eviction
        // repeatedly drops the finished entry with the earliest start, e.g. at 51 entries with one
        // finished, that one goes. If every entry is RUNNING, the loop stops and the map stays
        // over the cap.
        downloads.put(state.id(), state);
        while (downloads.size() > KEPT_DOWNLOADS) {
            Optional<String> remove = downloads.values().stream()
                    .filter(download -> download.state() != VideoDownloadStateEnum.RUNNING)
                    .min(Comparator.comparingLong(VideoDownloadModel::startedAt))
                    .map(VideoDownloadModel::id);
            if (remove.isEmpty()) return;
            downloads.remove(remove.get());
        }
    }

    /**
     * Que no hay herramientas, no descargues.
     */
    private Path folder() {
        // Shared guard for download: the tools must be installed and the video folder must exist.
        if (!mediaToolsService.ready())
            throw new VideoUnavailableException("las herramientas multimedia a\u00fan no est\u00e1n instaladas");
        return videoFolder();
    }

    /**
     * Resolves a client-supplied name inside the video folder and returns it only when it is a
     * regular file there.
     */
    private Path videoFile(String name) {
        Path folder = videoFolder();
        try {
            Path file = folder.resolve(name).normalize();
            // After normalize, the parent must be the folder itself, so names like "../x.mp4" or
            // "sub/x.mp4" are treated as not found, as are missing files.
            if (!folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
                throw new NotFoundException();
            }
            return file;
        } catch (InvalidPathException exception) {
            throw new NotFoundException();
        }
    }

    /**
     * Estima el peso de una calidad: el formato de video más pesado de esa altura más el audio, si lo hay.
     */
    private Long videoSize(List<YtDlpFormatDto> formats, int height, Long audioSize) {
        // Uses the largest known size among video formats of that height and adds the audio size.
        // For example, video sizes 50 MB and 80 MB with 5 MB audio give 85 MB. With no sized video
        // the result is null even when the audio size is known, and a null audio size counts as 0.
        Optional<Long> video = formats.stream()
                .filter(format -> hasVideo(format) && Integer.valueOf(height).equals(format.height()))
                .map(this::size)
                .filter(Objects::nonNull)
                .max(Long::compare);
        return video.map(size -> size + Objects.requireNonNullElse(audioSize, 0L)).orElse(null);
    }

    private boolean hasVideo(YtDlpFormatDto format) {
        // yt-dlp reports "none" as the codec when a stream is absent, so such formats carry no
        // video.
        return format.vcodec() != null && !"none".equals(format.vcodec());
    }

    private boolean audioOnly(YtDlpFormatDto format) {
        return !hasVideo(format) && format.acodec() != null && !"none".equals(format.acodec());
    }

    private Long size(YtDlpFormatDto format) {
        // Prefers the exact filesize and falls back to the approximate one. Both can be null, and
        // callers filter that out.
        return format.filesize() != null ? format.filesize() : format.filesizeApprox();
    }

    private String ytDlp() {
        // Full path of the yt-dlp executable inside the media tools folder, used as the first
        // command argument.
        return mediaToolsService.executable("yt-dlp.exe").toString();
    }

}
