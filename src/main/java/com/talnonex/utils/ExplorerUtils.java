/*
 * Opens folders and files in Windows Explorer or in the desktop default application, and deletes
 * files, preferring the recycle bin. Launch or open failures are logged and rethrown as
 * BusinessException.
 */
package com.talnonex.utils;

import com.talnonex.infra.exceptions.BusinessException;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abre rutas en la aplicación y gestor de archivos nativo de Windows.
 */
public final class ExplorerUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExplorerUtils.class);

    private ExplorerUtils() {
    }

    public static void open(Path folder) {
        start(List.of("explorer.exe", folder.toString()), folder);
    }

    public static void select(Path file) {
        // Explorer receives "/select," and the path as separate arguments, so it opens the parent
        // folder with the file highlighted.
        start(List.of("explorer.exe", "/select,",
                file.toString()), file);
    }

    public static void play(Path file) {
        try {
            Desktop.getDesktop().open(file.toFile());
            LOGGER.info("<{}> abierto en su aplicación por defecto", file);
        } catch (IOException | UnsupportedOperationException exception) {
            LOGGER.error("Error abriendo <{}> en su aplicación por defecto", file, exception);
            throw new BusinessException("<%s> no se puede abrir en su aplicación por defecto".formatted(file), exception);
        }
    }

    public static void trash(Path file) throws IOException {
        // Falls back to Files.delete, which deletes permanently, when the trash is unsupported or
        // moveToTrash returns false; an IOException is passed to the caller.
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                && Desktop.getDesktop().moveToTrash(file.toFile())) {
            LOGGER.info("<{}> movido a la papelera de reciclaje", file);
            return;
        }
        Files.delete(file);
        LOGGER.info("<{}> borrado", file);
    }

    private static void start(List<String> command, Path path) {
        try {
            // The process is not waited on and its exit status is ignored, so only a failure to
            // launch raises.
            new ProcessBuilder(command).start();
            LOGGER.info("<{}> abierto en el Explorador de Windows", path);
        } catch (IOException exception) {
            LOGGER.error("Error abriendo <{}> en el Explorador de Windows", path, exception);
            throw new BusinessException(
                    "<%s> no se puede abrir en el Explorador de Windows".formatted(path), exception);
        }
    }
}
