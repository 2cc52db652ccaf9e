/*
 * Checks storage health by writing a flag to disk and reading it back.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;

// Control de estado general de la app.
public class AppRepository {
  private final DiskStorageRepository repository;

  public AppRepository(DiskStorageRepository repository) { this.repository = repository; }

  public boolean checkHealth() {
    // The put rewrites the whole store file, so a disk failure throws instead of returning false.
    repository.put(StorageKeyEnum.SYSTEM_HEALTH, true);
    return repository.get(StorageKeyEnum.SYSTEM_HEALTH, Boolean.class)
        .orElse(false);
  }
}
