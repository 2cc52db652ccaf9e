/*
 * Keeps login state in two places: the refresh token persists on disk, while the current session
 * lives only in memory. Both reads return null when nothing is stored. clearStorage drops just
 * these two values, whereas clearAll empties memory and removes every disk entry outside a kept
 * set.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.MemoryKeyEnum;
import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.CurrentSessionModel;

// Autenticación de usuario y datos de sesión.
public class AuthRepository {
  private final DiskStorageRepository disk;
  private final MemoryStorageRepository memory;

  public AuthRepository(DiskStorageRepository disk, MemoryStorageRepository memory) {
    this.disk = disk;
    this.memory = memory;
  }

  public String readRefreshToken() {
    return disk.get(StorageKeyEnum.AUTH_REFRESH_TOKEN, String.class)
        .orElse(null);
  }

  public void saveRefreshToken(String token) {
    disk.put(StorageKeyEnum.AUTH_REFRESH_TOKEN, token);
  }

  public void removeRefreshToken() {
    disk.remove(StorageKeyEnum.AUTH_REFRESH_TOKEN);
  }

  public void saveCurrentSession(CurrentSessionModel currentSession) {
    memory.put(MemoryKeyEnum.AUTH_CURRENT_SESSION, currentSession);
  }

  public void removeCurrentSession() {
    memory.remove(MemoryKeyEnum.AUTH_CURRENT_SESSION);
  }

  public void clearStorage() {
    removeCurrentSession();
    removeRefreshToken();
  }

  public void clearAll() {
    memory.clear();
    // Every disk entry except these keys and their scoped variants is removed, so the refresh
    // token, the cloud secret key and hashes, and the library entries go too, while quota, history
    // and cloud sync state survive.
    disk.clear(
        StorageKeyEnum.YOUTUBE_QUOTA,
        StorageKeyEnum.HISTORY_PLAYLIST,
        StorageKeyEnum.CLOUD_CURSOR,
        StorageKeyEnum.CLOUD_DEVICE,
        StorageKeyEnum.CLOUD_QUEUE,
        StorageKeyEnum.CLOUD_REPLICA);
  }

  public CurrentSessionModel readCurrentSession() {
    return memory.get(MemoryKeyEnum.AUTH_CURRENT_SESSION, CurrentSessionModel.class)
        .orElse(null);
  }
}
