package com.talnonex.utils;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;

/**
 * Copias y borrados de archivos en discos locales o montados.
 */
public final class DriveUtils {

    private static final String PART_EXTENSION = ".part";

    private DriveUtils() {
    }

    /**
     * Copies through a ".part" sibling that then replaces the target, so an interrupted copy never
     * leaves a half-written file under the final name.
     */
    public static void copy(Path source, Path target) throws IOException {
        var partial = target.resolveSibling("%s%s".formatted(target.getFileName(), PART_EXTENSION));
        try {
            Files.copy(source, partial, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(partial);
        }
    }

    /**
     * Deletes a folder with everything inside; a missing folder is left as it is.
     */
    public static void deleteTree(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return;
        }
        try (var paths = Files.walk(folder)) {
            // Reverse order lists children before their parents, so each folder is empty when
            // deleted.
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
