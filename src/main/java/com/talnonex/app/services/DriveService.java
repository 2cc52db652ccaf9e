/*
 * Implements the library target on a local disk: each operation resolves paths under the library's
 * configured path to check the root, list, copy, move and delete files and folders, and keep a
 * cover image under a fixed name. Deletions log failures instead of throwing, while listing,
 * creating, moving and copying propagate IOException; manifest and finish do nothing on disk.
 */
package com.talnonex.app.services;

import com.talnonex.domain.interfaces.LibraryTargetInterface;
import com.talnonex.domain.models.LibraryFileModel;
import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.LibraryModel;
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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveService implements LibraryTargetInterface {

  /**
   * Fixed name under which each folder's cover is copied and deleted.
   */
  public static final String COVER_FILE = ".cover.jpg";
  private static final Logger LOGGER = LoggerFactory.getLogger(DriveService.class);

  /**
   * Reports a message naming the library and path when the root is not a directory, for example
   * when the drive is unplugged.
   */
  @Override
  public Optional<String> unavailable(LibraryModel library) {
    var root = this.root(library);
    return Files.isDirectory(root)
        ? Optional.empty()
        : Optional.of("el disco de <%s> no está conectado en <%s>".formatted(library.name(), root));
  }

  /**
   * Walks to depth 1 only, keeping regular files directly in the folder. Keys are lowercased with
   * Locale.ROOT for case-insensitive lookup, while values keep the original name and size. A
   * missing folder yields an empty map, and names that differ only in case keep whichever was
   * visited last.
   */
  @Override
  public Map<String, LibraryFileModel> list(LibraryModel library, String folder)
      throws IOException {
    var path = this.root(library).resolve(folder);
    var files = new HashMap<String, LibraryFileModel>();
    if (!Files.isDirectory(path)) {
      return files;
    }
    Files.walkFileTree(path, Set.of(), 1, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
        if (attributes.isRegularFile()) {
          files.put(file.getFileName().toString().toLowerCase(Locale.ROOT),
              new LibraryFileModel(file.getFileName().toString(), attributes.size()));
        }
        return FileVisitResult.CONTINUE;
      }
    });
    return files;
  }

  @Override
  public boolean exists(LibraryModel library, String folder) {
    return Files.isDirectory(this.root(library).resolve(folder));
  }

  @Override
  public void createFolder(LibraryModel library, String folder) throws IOException {
    Files.createDirectories(this.root(library).resolve(folder));
  }

  @Override
  public void moveFolder(LibraryModel library, String from, String to) throws IOException {
    // With no copy options, the move fails if the target already exists.
    Files.move(this.root(library).resolve(from), this.root(library).resolve(to));
  }

  @Override
  public void deleteFolder(LibraryModel library, String folder) {
    var path = this.root(library).resolve(folder);
    try {
      DriveUtils.deleteTree(path);
    } catch (IOException e) {
      DriveService.LOGGER.warn("No se pudo borrar la carpeta <{}>", path, e);
    }
  }

  @Override
  public void deleteFile(LibraryModel library, String folder, String name) {
    var file = this.root(library).resolve(folder).resolve(name);
    try {
      // A missing file is not an error; a log line is written only when something was actually
      // deleted.
      if (Files.deleteIfExists(file)) {
        DriveService.LOGGER.info("Borrado <{}>", file);
      }
    } catch (IOException e) {
      DriveService.LOGGER.warn("No se pudo borrar <{}>", file, e);
    }
  }

  @Override
  public long usableSpace(LibraryModel library) throws IOException {
    // Reports free space on the file store that contains the library root.
    return Files.getFileStore(this.root(library)).getUsableSpace();
  }

  @Override
  public void copy(LibraryModel library, Path source, String folder, String name)
      throws IOException {
    DriveUtils.copy(source, this.root(library).resolve(folder).resolve(name));
  }

  @Override
  public void copyCover(LibraryModel library, String folder, Path source) throws IOException {
    DriveUtils.copy(source, this.root(library).resolve(folder).resolve(DriveService.COVER_FILE));
  }

  @Override
  public void deleteCover(LibraryModel library, String folder) {
    this.deleteFile(library, folder, DriveService.COVER_FILE);
  }

  @Override
  public void manifest(LibraryModel library, List<LibraryManifestFileModel> files) {
  }

  @Override
  public void finish(LibraryModel library) {
  }

  private Path root(LibraryModel library) {
    return Path.of(library.path());
  }

}
