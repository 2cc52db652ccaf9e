/*
 * Holds values in a process-local concurrent map keyed by the same key-id scheme as the disk
 * store; nothing is serialized or persisted, and close just clears the map.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.MemoryKeyEnum;
import com.talnonex.domain.interfaces.MemoryStorageInterface;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

// Lectura y escritura en memoria.
public class MemoryStorageRepository implements MemoryStorageInterface {
  /**
   * ConcurrentHashMap rejects nulls, so putting a null value throws NullPointerException.
   */
  private final Map<String, Object> storage = new ConcurrentHashMap<>();

  @Override
  public <T> void put(MemoryKeyEnum key, T value) {
    write(key.id(), value);
  }

  @Override
  public <T> Optional<T> get(MemoryKeyEnum key, Class<T> type) {
    return read(key.id(), type);
  }

  @Override
  public void remove(MemoryKeyEnum key) {
    storage.remove(key.id());
  }

  @Override
  public <T> void put(MemoryKeyEnum key, String scope, T value) {
    write(key.id(scope), value);
  }

  @Override
  public <T> Optional<T> get(MemoryKeyEnum key, String scope, Class<T> type) {
    return read(key.id(scope), type);
  }

  @Override
  public void remove(MemoryKeyEnum key, String scope) {
    storage.remove(key.id(scope));
  }

  @Override
  public void clear() { storage.clear(); }

  @Override
  public void close() { clear(); }

  private <T> void write(String id, T value) {
    storage.put(id, value);
  }

  private <T> Optional<T> read(String id, Class<T> type) {
    Object value = storage.get(id);
    // The cast throws ClassCastException when the stored object is not of the requested type,
    // instead of returning empty.
    return Optional.ofNullable(value).map(type::cast);
  }
}
