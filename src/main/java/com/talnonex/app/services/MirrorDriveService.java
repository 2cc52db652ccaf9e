/*
 * Mirrors a library onto a folder mounted in the file system, rooted at the library path. The
 * target is unavailable while that path is not a directory. Listing walks the folder and keys each
 * regular file by its relative path in lower case, copying goes through DriveUtils, and deleting
 * files or empty folders logs errors instead of throwing them. The manifest and finish steps do
 * nothing.
 */
package com.talnonex.app.services;

import com.talnonex.domain.interfaces.MirrorTargetInterface;
import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.LibraryModel;
import com.talnonex.domain.models.MirrorFileModel;
import com.talnonex.utils.DriveUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Destino de espejo montado en el sistema de archivos, como un disco externo. Este destino no escribe
 * manifiesto.
 */
public class MirrorDriveService implements MirrorTargetInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(MirrorDriveService.class);

    @Override
    public Optional<String> unavailable(LibraryModel library) {
        var root = root(library);
        return Files.isDirectory(root) ? Optional.empty()
                : Optional.of("el disco de <%s> no está conectado en <%s>".formatted(library.name(), root));
    }

    @Override
    public Map<String, MirrorFileModel> list(LibraryModel library) throws IOException {
        var root = root(library);
        var files = new HashMap<String, MirrorFileModel>();
        if (!Files.isDirectory(root)) {
            return files;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                // Skips entries that are not regular files, such as symbolic links or devices.
                if (!attributes.isRegularFile()) {
                    return FileVisitResult.CONTINUE;
                }
                var path = root.relativize(file).toString().replace('\\', '/');
                files.put(path.toLowerCase(Locale.ROOT), new MirrorFileModel(path, attributes.size()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exception) {
                LOGGER.warn("No se pudo leer <{}>", file, exception);
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    @Override
    public void createFolder(LibraryModel library, String folder) throws IOException {
        // Creates any missing parent folders and does not fail when the folder already exists.
        Files.createDirectories(root(library).resolve(folder));
    }

    @Override
    public void deleteFile(LibraryModel library, String path) {
        var file = root(library).resolve(path);
        try {
            if (Files.deleteIfExists(file)) {
                LOGGER.info("Borrado <{}>", file);
            }
        } catch (IOException exception) {
            LOGGER.warn("No se pudo borrar <{}>", file, exception);
        }
    }

    @Override
    public void deleteEmptyFolders(LibraryModel library) {
        var root = root(library);
        try (var paths = Files.walk(root)) {
            // Deepest folders come first and the root is excluded, so for empty a/b the folder b
            // is deleted before a is checked and a is then removed in the same pass.
            for (var folder : paths.filter(Files::isDirectory).filter(path -> !path.equals(root))
                    .sorted((first, second) -> second.getNameCount() - first.getNameCount()).toList()) {
                boolean empty;
                try (var entries = Files.list(folder)) {
                    empty = entries.findAny().isEmpty();
                }
                if (empty) {
                    Files.delete(folder);
                    LOGGER.info("Borrada la carpeta vacía <{}>", folder);
                }
            }
        } catch (IOException exception) {
            LOGGER.warn("No se pudieron borrar las carpetas vacías de <{}>", root, exception);
        }
    }

    @Override
    public long usableSpace(LibraryModel library) throws IOException {
        // Reads the free space of the file store holding the library root, which fails if the root
        // cannot be reached.
        return Files.getFileStore(root(library)).getUsableSpace();
    }

    @Override
    public void copy(LibraryModel library, Path source, String path) throws IOException {
        DriveUtils.copy(source, root(library).resolve(path));
    }

    @Override
    public void manifest(LibraryModel library, List<LibraryManifestFileModel> files) {
        // Este destino no escribe manifiesto.
    }

    @Override
    public void finish(LibraryModel library) {
    }

    private Path root(LibraryModel library) {
        // Every method resolves its paths against this root.
        return Path.of(library.path());
    }

}
