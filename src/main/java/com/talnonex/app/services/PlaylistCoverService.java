package com.talnonex.app.services;

import com.talnonex.app.services.external.YouTubeMusicApiService;
import com.talnonex.domain.constants.AppConstants;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.YouTubeMusicUtils;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Portadas guardadas de las playlists que tienen una puesta a mano.
 *
 * <p>Cada portada se guarda en disco, una por playlist, y se sirve siempre desde ahí. Solo
 * [refresh] habla con YouTube para descargarla.
 */
public class PlaylistCoverService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlaylistCoverService.class);

    /**
     * Directorio donde se guardan las portadas, una a una.
     */
    private static final Path COVERS_DIR = AppConstants.HOME_DIR.resolve("covers");

    /**
     * Extensión con que se guarda cada portada.
     */
    private static final String EXTENSION = ".jpg";

    /**
     * Servicio de la API de YouTube, para leer las URLs de las portadas.
     */
    private final YouTubeMusicApiService youTubeMusicApiService;

    /**
     * Constructor que recibe el servicio de YouTube.
     * @param youTubeMusicApiService Servicio de la API de YouTube Music
     */
    public PlaylistCoverService(YouTubeMusicApiService youTubeMusicApiService) {
        this.youTubeMusicApiService = youTubeMusicApiService;
    }

    /**
     * Descarga la portada personalizada de una playlist y la guarda, o borra la guardada si
     * ya no tiene una puesta a mano.
     *
     * <p>Nunca lanza por errores de YouTube o de disco: si falla, se conserva la portada
     * guardada.
     * @param playlistId Identificador de la playlist
     */
    public void refresh(String playlistId) {
        var start = System.currentTimeMillis();
        // The path is built outside the try because building it does no I/O and cannot throw an
        // IOException.
        var target = this.path(playlistId);

        try {
            var url = this.youTubeMusicApiService.playlistCover(playlistId);

            // When the playlist no longer has a custom cover, the saved file is removed.
            // deleteIfExists returns false when nothing was saved, so only a real removal is
            // logged.
            if (!YouTubeMusicUtils.customCover(url)) {
                if (Files.deleteIfExists(target)) {
                    LOGGER.info("La playlist <{}> ya no tiene portada personalizada, se borró la guardada", playlistId);
                }

                return;
            }

            // The image is downloaded only after the custom-cover check, so playlists without a
            // custom cover cost no download.
            var image = this.youTubeMusicApiService.downloadCover(url);

            // Si la portada guardada es idéntica no se vuelve a escribir
            if (Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), image)) {
                // Skipping an identical write keeps the file's modification time, so savedAt
                // reports when the content last changed, not when it was last checked.
                return;
            }

            this.write(target, image);
            LOGGER.info("Portada de la playlist <{}> guardada con <{}> bytes {}", playlistId, image.length, AppUtils.elapsedTime(start));
        }
        catch (BusinessException | IOException exception) {
            LOGGER.warn("No se pudo refrescar la portada de la playlist <{}>, se conserva la guardada {}", playlistId, AppUtils.elapsedTime(start), exception);
        }
    }

    /**
     * Indica sin tocar YouTube cuándo se guardó la portada de una playlist.
     * @param playlistId Identificador de la playlist
     * @return Milisegundos de la última modificación, o null si no tiene portada guardada o
     * no se pudo leer la fecha
     */
    public Long savedAt(String playlistId) {
        try {
            var path = this.path(playlistId);
            // Null, not 0, when there is no regular file, so callers can tell a cover that was
            // never saved from an old one.
            return Files.isRegularFile(path) ? Files.getLastModifiedTime(path).toMillis() : null;
        }
        catch (IOException exception) {
            LOGGER.warn("No se pudo leer la fecha de la portada de la playlist <{}>", playlistId, exception);
            return null;
        }
    }

    /**
     * Archivo de la portada guardada de una playlist, si la tiene.
     * @param playlistId Identificador de la playlist
     * @return Archivo de la portada, o vacío si la playlist no tiene una guardada
     */
    public Optional<Path> file(String playlistId) {
        // This is also empty when the path exists but is a directory.
        return Optional.of(this.path(playlistId)).filter(Files::isRegularFile);
    }

    /**
     * Bytes de la portada guardada de una playlist.
     * @param playlistId Identificador de la playlist
     * @return Bytes de la imagen
     */
    public byte[] read(String playlistId) {
        var path = this.path(playlistId);

        // Sin portada guardada no hay nada que servir
        if (!Files.isRegularFile(path)) {
            throw new NotFoundException();
        }

        try {
            // A file deleted between the check and this read ends up here as an IOException and
            // becomes a BusinessException, not a NotFoundException.
            return Files.readAllBytes(path);
        }
        catch (IOException exception) {
            LOGGER.error("No se pudo leer la portada <{}>", path, exception);
            throw new BusinessException("No se pudo leer la portada de la playlist %s".formatted(playlistId), exception);
        }
    }

    /**
     * Borra las portadas guardadas de las playlists que ya no están en la cuenta y, de
     * paso, cualquier otro archivo del directorio, como un `.part` huérfano que una caída en
     * medio de un guardado hubiera dejado.
     *
     * <p>Nunca lanza: si no se pueden borrar las sobrantes en esta vuelta, se vuelven a
     * intentar en la siguiente.
     * @param playlistIds Identificadores de las playlists que siguen existiendo en la cuenta
     */
    public void prune(Set<String> playlistIds) {
        // A missing directory means nothing was ever saved, so there is nothing to prune.
        if (!Files.isDirectory(COVERS_DIR)) {
            return;
        }

        try (var covers = Files.newDirectoryStream(COVERS_DIR)) {
            for (var cover : covers) {
                var name = cover.getFileName().toString();

                // Only "<id>.jpg" files whose id is in the set are kept. For example, "abc.jpg"
                // survives when the set has "abc", but "abc.jpg.part" never does. An empty set
                // empties the directory.
                if (name.endsWith(EXTENSION) && playlistIds.contains(name.substring(0, name.length() - EXTENSION.length()))) {
                    continue;
                }

                // deleteIfExists tolerates a file that vanished after the listing. An IOException
                // here ends the whole pass, and the remaining files wait for the next run.
                Files.deleteIfExists(cover);
                LOGGER.info("Portada <{}> borrada, su playlist ya no está en la cuenta", name);
            }
        }
        catch (IOException exception) {
            LOGGER.warn("No se pudieron borrar las portadas de las playlists que ya no están", exception);
        }
    }

    /**
     * Archivo donde se guarda la portada de una playlist.
     * @param playlistId Identificador de la playlist
     * @return Ruta de la portada
     */
    private Path path(String playlistId) {
        // The id is used as the file name exactly as given.
        return COVERS_DIR.resolve("%s%s".formatted(playlistId, EXTENSION));
    }

    /**
     * Guarda una portada escribiendo primero a un archivo temporal al lado y renombrándolo
     * en el sitio: si cae el proceso a mitad, la portada anterior sigue entera en el disco
     * y el `.part` sobrante lo barre la próxima limpieza.
     * @param target Archivo de la portada
     * @param image Bytes de la imagen
     * @throws IOException Si no se pudo escribir
     */
    private void write(Path target, byte[] image) throws IOException {
        // This is needed before the first save, and it does nothing when the directory already
        // exists.
        Files.createDirectories(COVERS_DIR);

        // The temporary file is "<id>.jpg.part", in the same directory as the target, so the
        // rename stays on one file system.
        var part = target.resolveSibling("%s.part".formatted(target.getFileName()));
        Files.write(part, image);

        try {
            // An atomic replace means readers see either the old image or the new one, never a
            // partial file. Without atomic support, the plain replace below is used instead.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException exception) {
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

}
