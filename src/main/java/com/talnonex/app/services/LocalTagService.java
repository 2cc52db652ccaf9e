/*
 * Reads, previews and writes ordinary tags of files in the local music library. Each public method
 * first calls source(), which requires both the folder and the media tools, and then validate,
 * which checks every requested path against a fresh inventory from LocalMusicService. Reading and
 * writing are delegated to LocalIdentityService, while preview only overlays the requested changes
 * on the current tags. save runs its writes in parallel, collects per-file failures, then re-scans
 * the library so the cache picks up the changed files, and starts a catalog refresh.
 */
package com.talnonex.app.services;

import com.talnonex.domain.dtos.SaveLocalTagsDto;
import com.talnonex.domain.models.LocalFileModel;
import com.talnonex.domain.models.LocalIdentityFailureModel;
import com.talnonex.domain.models.LocalSongTagsModel;
import com.talnonex.domain.models.LocalTagsPreviewModel;
import com.talnonex.domain.models.LocalTagsResultModel;
import com.talnonex.infra.async.ExecutorBuilder;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.LocalMusicUnavailableException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.AppUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads, previews and writes ordinary audio tags of local files.
 *
 * <p>The caller chooses tracks and changed fields; files whose format cannot
 * carry tags are reported rather than silently skipped.
 *
 * <p>The written count and failed paths are returned together because a batch
 * can partially succeed.
 */
public class LocalTagService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalTagService.class);

    private final LocalMusicService localMusicService;
    private final LocalIdentityService localIdentityService;
    private final CatalogService catalogService;
    private final MediaToolsService mediaToolsService;

    public LocalTagService(LocalMusicService localMusicService, LocalIdentityService localIdentityService, CatalogService catalogService,
                           MediaToolsService mediaToolsService) {
        this.localMusicService = localMusicService;
        this.localIdentityService = localIdentityService;
        this.catalogService = catalogService;
        this.mediaToolsService = mediaToolsService;
    }

    /**
     * Reads one local file's current tags.
     *
     * <p>{@code path} must refer to a file in the current local-music
     * inventory. Writable files return title, artist, album, track, date and
     * genre values. Formats that cannot be written return
     * {@code writable=false} with empty tag fields instead of failing.
     *
     * @param path source-relative local-music path
     * @return the file's current tag values and writability
     * @throws com.talnonex.infra.exceptions.NotFoundException when
     *         {@code path} is not in the library
     * @throws LocalMusicUnavailableException when the source folder or the
     *                                        required music tools are
     *                                        unavailable
     */
    public LocalSongTagsModel read(String path) {
        // The media tools are required even for a plain read, because source() checks them.
        Path source = source();
        // Validation comes first, so a path outside the inventory is never resolved against the
        // source.
        validate(source, List.of(path));
        return tags(source, path);
    }

    /**
     * Computes the current tags and requested result for each selected file.
     *
     * <p>The method performs no write. It validates every path first, preserves
     * the request order and marks non-writable formats.
     *
     * @param dto selected source-relative paths and field changes
     * @return one preview per selected path, in request order
     * @throws com.talnonex.infra.exceptions.NotFoundException when any selected
     *         path is not present in the current library inventory
     * @throws LocalMusicUnavailableException when the source folder or the
     *                                        required music tools are
     *                                        unavailable
     */
    public List<LocalTagsPreviewModel> preview(SaveLocalTagsDto dto) {
        Path source = source();
        validate(source, dto.paths());
        // Paths are read one at a time in request order, so a path given twice yields two
        // previews.
        return dto.paths().stream()
                .map(path -> {
                    LocalSongTagsModel current = tags(source, path);
                    return new LocalTagsPreviewModel(current, applied(current, dto.changes()));
                })
                .toList();
    }

    /**
     * Writes the requested tag changes to every selected writable file.
     *
     * <p>Files with unsupported formats are reported without being modified.
     * A single write may fail while other files continue.
     *
     * <p>Afterwards the local song cache is refreshed and a catalog refresh is
     * started in the background. The result separates the written-file count
     * from per-file failures.
     *
     * @param dto selected source-relative paths and field changes
     * @return written-file count and individual write failures
     * @throws com.talnonex.infra.exceptions.NotFoundException when any selected
     *         path is not present in the current library inventory
     * @throws LocalMusicUnavailableException when the source folder or the
     *                                        required music tools are
     *                                        unavailable
     */
    public LocalTagsResultModel save(SaveLocalTagsDto dto) {
        Path source = source();
        validate(source, dto.paths());

        LOGGER.info("Escribiendo los tags de <{}> canciones locales...", dto.paths().size());
        long start = System.currentTimeMillis();
        // A LinkedHashMap keeps request order, so write failures are collected in the order the
        // paths were requested.
        Map<String, Future<Void>> writes = new LinkedHashMap<>();
        List<LocalIdentityFailureModel> failed = new ArrayList<>();

        // Closing the executor at the end of the block waits for all submitted writes before the
        // cache refresh below.
        try (ExecutorService executor = ExecutorBuilder.build("local-tags")) {
            dto.paths().stream()
                    .filter(localIdentityService::writable)
                    .forEach(path -> writes.put(path, executor.submit(() -> {
                        localIdentityService.rewrite(source.resolve(path), dto.changes());
                        return null;
                    })));

            for (Map.Entry<String, Future<Void>> write : writes.entrySet()) {
                try {
                    // A failed write is recorded with its cause's message, and the loop goes on to
                    // wait for the remaining writes.
                    write.getValue().get();
                } catch (ExecutionException e) {
                    LOGGER.error("No se pudieron escribir los tags de la canción local <{}>", write.getKey(), e.getCause());
                    failed.add(new LocalIdentityFailureModel(write.getKey(), e.getCause().getMessage()));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BusinessException("La escritura de los tags se interrumpió", e);
        }

        // Format failures are appended after the write failures, so the result lists write errors
        // first.
        dto.paths().stream()
                .filter(path -> !localIdentityService.writable(path))
                .forEach(path -> failed.add(new LocalIdentityFailureModel(path, "este formato no se puede escribir")));

        // Rewritten files have a new size or mtime, so this re-probes them and saves the cache;
        // the returned list is not needed here.
        localMusicService.songs(true);
        catalogService.refreshInBackground();
        // Example: 5 paths with one non-writable format and one failed write give 5 - 2 = 3
        // written.
        int written = dto.paths().size() - failed.size();
        LOGGER.info("Escritos los tags de <{}> canciones locales, <{}> fallidas {}",
                written, failed.size(), AppUtils.elapsedTime(start));
        return new LocalTagsResultModel(written, failed);
    }

    private Path source() {
        Path source = localMusicService.source();
        if (!mediaToolsService.ready()) {
            throw new LocalMusicUnavailableException("las herramientas multimedia aún no están instaladas");
        }
        return source;
    }

    private void validate(Path source, List<String> paths) {
        try {
            Set<String> known = localMusicService.inventory(source).files().stream()
                    .map(LocalFileModel::path)
                    .collect(Collectors.toSet());
            // A single unknown path rejects the whole request before any work. NotFoundException
            // is not an IOException, so it passes through the catch below.
            if (!known.containsAll(paths)) {
                throw new NotFoundException();
            }
        } catch (IOException e) {
            throw new LocalMusicUnavailableException("la carpeta de música local <%s> no se puede leer: %s".formatted(source, e.getMessage()));
        }
    }

    private LocalSongTagsModel tags(Path source, String path) {
        if (!localIdentityService.writable(path)) {
            // Non-writable formats return empty fields without the file being opened.
            return new LocalSongTagsModel(path, false, null, null, null, null, null, null);
        }
        Map<String, String> tags = localIdentityService.tags(source.resolve(path));
        return new LocalSongTagsModel(
                path,
                true,
                tags.get("title"),
                tags.get("artist"),
                tags.get("album"),
                tags.get("track"),
                tags.get("date"),
                tags.get("genre"));
    }

    private LocalSongTagsModel applied(LocalSongTagsModel song, Map<String, String> changes) {
        // A key present in changes replaces the current value and an absent key keeps it. Example:
        // changes {"album": "X"} alter only the album, and keys other than these six are ignored.
        return new LocalSongTagsModel(
                song.path(),
                song.writable(),
                changes.getOrDefault("title", song.title()),
                changes.getOrDefault("artist", song.artist()),
                changes.getOrDefault("album", song.album()),
                changes.getOrDefault("track", song.track()),
                changes.getOrDefault("date", song.date()),
                changes.getOrDefault("genre", song.genre()));
    }

}
