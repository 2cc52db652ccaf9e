/*
 * Keeps every persisted value in one file under the app home directory, stored as a CBOR map from
 * key id to the CBOR bytes of each value. The constructor loads the file into memory once; after
 * that, reads are served from the map and each mutation rewrites the whole file through flush.
 * getAll, removeAll and clear treat an id that begins with a key's id and a colon as a scoped
 * entry of that key. All public methods are synchronized on the instance.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.interfaces.DiskStorageInterface;
import com.talnonex.infra.configurations.StorageConfig;
import com.talnonex.infra.exceptions.DiskStorageException;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.type.MapType;
import tools.jackson.dataformat.cbor.CBORMapper;

// Lectura y escritura en disco.
public final class DiskStorageRepository implements DiskStorageInterface {
  private static final Logger LOGGER = LoggerFactory.getLogger(DiskStorageRepository.class);
  private final CBORMapper mapper = new CBORMapper();
  private final Path file;
  /**
   * Values are held as encoded bytes, so each get decodes a fresh object and the type is only
   * checked at decode time.
   */
  private final Map<String, byte[]> entries;

  public DiskStorageRepository(StorageConfig config) {
    file = AppConstants.HOME_DIR.resolve(config.filename());
    entries = new HashMap<>();
    // A missing file leaves the store empty; an unreadable one throws DiskStorageException out of
    // the constructor.
    load();
    LOGGER.info("Store en disco cargado");
  }

  @Override
  public synchronized <T> void put(StorageKeyEnum key, T value) {
    write(key.id(), value);
  }

  @Override
  public synchronized <T> Optional<T> get(StorageKeyEnum key, Class<T> type) {
    return read(key.id(), type);
  }

  @Override
  public synchronized void remove(StorageKeyEnum key) {
    delete(key.id());
  }

  @Override
  public synchronized <T> void put(StorageKeyEnum key, String scope, T value) {
    write(key.id(scope), value);
  }

  @Override
  public synchronized <T> Optional<T> get(StorageKeyEnum key, String scope, Class<T> type) {
    return read(key.id(scope), type);
  }

  @Override
  public synchronized <T> List<T> getAll(StorageKeyEnum key, Class<T> type) {
    // Only scoped entries match, and a value under the bare key is left out: for key id k, k:abc
    // is returned but k itself is not. Order is unspecified because entries is a HashMap.
    String prefix = "%s:".formatted(key.id());
    return entries.entrySet().stream()
        .filter(entry -> entry.getKey().startsWith(prefix))
        .map(entry -> mapper.readValue(entry.getValue(), type))
        .toList();
  }

  @Override
  public synchronized void remove(StorageKeyEnum key, String scope) {
    delete(key.id(scope));
  }

  @Override
  public synchronized void removeAll(StorageKeyEnum key) {
    String prefix = "%s:".formatted(key.id());

    // Unlike getAll, this also drops the unscoped entry.
    boolean removed = entries.keySet().removeIf(id -> id.equals(key.id()) || id.startsWith(prefix));

    if (removed) flush();
  }

  @Override
  public synchronized void clear(StorageKeyEnum... kept) {
    List<String> ids = Stream.of(kept).map(StorageKeyEnum::id).toList();

    // An entry survives when it equals a kept id or starts with that id plus a colon; with no kept
    // keys, every entry is removed.
    boolean removed =
        entries.keySet().removeIf(
            id ->
                ids
                    .stream()
                    .noneMatch(keptId -> id.equals(keptId) || id.startsWith("%s:".formatted(keptId))));

    // The file is rewritten only when something was actually removed.
    if (removed) flush();
  }

  @Override
  public synchronized void close() { flush(); }

  private <T> void write(String id, T value) {
    entries.put(id, mapper.writeValueAsBytes(value));
    // Each write rewrites the full file, so its cost grows with the total stored data.
    flush();
  }

  private <T> Optional<T> read(String id, Class<T> type) {
    byte[] bytes = entries.get(id);
    // A missing key gives empty, and so does a stored value that decodes to null.
    if (bytes == null) return Optional.empty();

    return Optional.ofNullable(mapper.readValue(bytes, type));
  }

  private void delete(String id) {
    entries.remove(id);
    // Flushes even when the id was not present.
    flush();
  }

  // Carga el archivo del disco.
  private synchronized void load() {
    if (!Files.exists(file)) return;

    try {
      byte[] bytes = Files.readAllBytes(file);

      MapType type = mapper.getTypeFactory().constructMapType(HashMap.class, String.class, byte[].class);

      Map<String, byte[]> stored = mapper.readValue(bytes, type);

      if (stored != null)
        entries.putAll(stored);
    } catch (IOException exception) {
      throw new DiskStorageException(exception);
    }
  }

  // Guarda el estado actual en disco.
  private synchronized void flush() {
    try {
      Path parent = file.toAbsolutePath().getParent();
      Files.createDirectories(parent);

      // Writing to a temp file in the same directory and then moving it keeps the old file intact
      // if the write fails.
      Path temp = Files.createTempFile(parent, "talnonex-", ".tmp");

      try {
        Files.write(temp, mapper.writeValueAsBytes(entries));
        try {
          Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException moveException) {
          // Falls back to a plain replace where the filesystem cannot move atomically.
          Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
      } finally {
        // After a successful move the temp path no longer exists, so this only cleans up after a
        // failure.
        Files.deleteIfExists(temp);
      }
    } catch (IOException exception) {
      throw new DiskStorageException(exception);
    }
  }
}
