package com.talnonex.app.services;

import com.talnonex.domain.models.LocalSongModel;
import com.talnonex.domain.models.PlayerFileModel;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.LocalMusicUnavailableException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.MediaTypeUtils;
import com.talnonex.utils.ProcessUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archivos de audio para el reproductor embebido: las canciones de las listas sincronizadas y las locales, con su portada
 * empotrada extraída con `ffmpeg`.
 */
public class PlayerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlayerService.class);

	/**
	 * Limit for each ffmpeg cover extraction. A timeout is treated like a song with no cover.
	 */
	private static final Duration COVER_TIMEOUT = Duration.ofSeconds(30);

	/** Tope de ancho en píxeles al que se escala la portada. */
	private static final int COVER_SIZE = 300;

	private final SyncService syncService;

	private final LocalMusicService localMusicService;

	private final MediaToolsService mediaToolsService;

	/** Último archivo descubierto para cada ID, para servir el audio sin rescanear en cada petición. */
	private final Map<String, Path> known = new ConcurrentHashMap<>();

	/** Canciones cuya portada no se pudo extraer, para no volver a invocar ffmpeg por ellas. */
	private final Set<String> withoutCover = ConcurrentHashMap.newKeySet();

	public PlayerService(final SyncService syncService, final LocalMusicService localMusicService, final MediaToolsService mediaToolsService) {
		this.syncService = syncService;
		this.localMusicService = localMusicService;
		this.mediaToolsService = mediaToolsService;
	}

	/** Lista las canciones reproducibles con su archivo, las de YouTube de las carpetas sincronizadas y las locales importadas. */
	public Map<String, Path> files(final List<LocalSongModel> local) {
		// Entries are added with putIfAbsent. Synced YouTube songs win over local ones, and the
		// first playlist wins when a video appears in several.
		final Map<String, Path> files = new HashMap<>();

		// A missing or non-directory synced root yields no YouTube entries. Local songs are still
		// added.
		syncService.syncedRoot().filter(dir -> Files.isDirectory(dir)).ifPresent(root -> {
			for (final var playlist : syncService.synced()) {
				if (playlist.folder() == null) continue;

				for (final var song : playlist.songs()) {
					final var file = root.resolve(playlist.folder()).resolve(song.file());
					// The audio type is checked first, so files that are not audio never cause a
					// disk check.
					if (playable(file) && Files.isRegularFile(file)) files.putIfAbsent("youtube:%s".formatted(song.videoId()), file);
				}
			}
		});

		/* Las canciones locales se reproducen desde el origen actual; si no está disponible se omiten. */
		if (local.stream().anyMatch(song -> song.id() != null)) {
			// Local paths are filtered only by type here. Existence is checked later, when the
			// file is requested.
			try {
				final var source = localMusicService.source();
				local.stream().filter(song -> song.id() != null)
						.map(song -> Map.entry(song.id(), source.resolve(song.path())))
						.filter(entry -> playable(entry.getValue()))
						.forEach(entry -> files.putIfAbsent(entry.getKey(), entry.getValue()));
			} catch (final LocalMusicUnavailableException e) {
				// An unavailable source drops only the local songs. The YouTube entries are still
				// returned.
				LOGGER.warn("La música local no se puede reproducir: {}", e.getMessage());
			}
		}

		/* Se recuerdan los archivos encontrados sin olvidar los anteriores. */
		known.putAll(files);
		return files;
	}

	/** Obtiene el archivo de audio con su tipo MIME y su tamaño. */
	public PlayerFileModel audio(final String id) {
		final var file = file(id);
		try {
			// A file with no known audio type is reported as NotFoundException, not as a read
			// error.
			return new PlayerFileModel(file, MediaTypeUtils.audio(file).orElseThrow(NotFoundException::new), Files.size(file));
		} catch (final IOException e) {
			LOGGER.error("No se pudo leer la canción <{}> para reproducirla", file, e);
			throw new BusinessException("la canción <%s> no se puede leer: %s".formatted(file, e.getMessage()), e);
		}
	}

	/** Portada empotrada del audio, vacío si no tiene una que sepa leer o si ffmpeg no está disponible para la extracción. */
	public Optional<byte[]> cover(final String id) {
		if (!mediaToolsService.ready()) return Optional.empty();

		final var file = file(id);
		// The key includes the modification time, so a file that changes after a failed extraction
		// is tried again.
		final var key = coverKey(file);
		if (withoutCover.contains(key)) return Optional.empty();

		Path image = null;
		try {
			image = Files.createTempFile("talnonex-cover", ".jpg");
			// The width is capped at 300 and -2 keeps the aspect ratio with an even height. For
			// example, 1200x1200 becomes 300x300, while 200x150 is left as is. -y overwrites the
			// empty temp file.
			ProcessUtils.run(List.of(mediaToolsService.executable("ffmpeg.exe").toString(), "-v", "error", "-y", "-i", file.toString(),
					"-an", "-frames:v", "1",
					"-vf", "scale='min(%d,iw)':-2".formatted(COVER_SIZE),
					"-c:v", "mjpeg", "-f", "image2", image.toString()),
					mediaToolsService.folder(), COVER_TIMEOUT);

			final var content = Files.readAllBytes(image);
			// An empty output means there was no image to extract. It falls through and is
			// remembered like an error.
			if (content.length > 0) return Optional.of(content);
		} catch (final IOException | BusinessException e) {
			LOGGER.debug("La canción <{}> no tiene una portada que se pueda leer: {}", file, e.getMessage());
		} finally {
			// The temp file is removed on every path, including failures and returns.
			delete(image);
		}

		// Entries are never removed, so a song stays without a cover until its modification time
		// changes.
		withoutCover.add(key);
		return Optional.empty();
	}

	/** Archivo actual de una canción, usando la caché y rescaneando solo si hace falta. */
	private Path file(final String id) {
		final var cached = known.get(id);
		// A cached path is reused only while it still exists. Otherwise the songs are scanned
		// again.
		if (cached != null && Files.isRegularFile(cached)) return cached;

		// Only local ids pay for listing local songs. Other ids rescan just the synced folders.
		final var local = id.startsWith("local:") ? localMusicService.songs(false) : List.<LocalSongModel>of();
		return Optional.ofNullable(files(local).get(id)).filter(path -> Files.isRegularFile(path)).orElseThrow(NotFoundException::new);
	}

	/** Clave que cambia cuando se modifica el archivo. */
	private String coverKey(final Path file) {
		try {
			return "%s|%d".formatted(file, Files.getLastModifiedTime(file).toMillis());
		} catch (final IOException e) {
			// If the modification time cannot be read, the path alone is the key.
			return file.toString();
		}
	}

	private boolean playable(final Path file) {
		return MediaTypeUtils.audio(file).isPresent();
	}

	private void delete(final Path file) {
		if (file == null) return;

		try {
			Files.deleteIfExists(file);
		} catch (final IOException e) {
			LOGGER.warn("No se pudo borrar el archivo temporal <{}>", file, e);
		}
	}

}
