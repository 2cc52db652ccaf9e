/*
 * Stores one history record per playlist on disk, scoped by playlist id, and can list all of them.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.PlaylistHistoryModel;

import java.util.List;
import java.util.Optional;

// Seguimiento del historial de cada playlist.
public class HistoryRepository {
  private final DiskStorageRepository repository;

  public HistoryRepository(DiskStorageRepository repository) { this.repository = repository; }

  public Optional<PlaylistHistoryModel> readHistory(String playlistId) {
    return repository.get(StorageKeyEnum.HISTORY_PLAYLIST, playlistId, PlaylistHistoryModel.class);
  }

  public List<PlaylistHistoryModel> readHistories() {
    // Returns every scoped history entry in no defined order.
    return repository.getAll(StorageKeyEnum.HISTORY_PLAYLIST, PlaylistHistoryModel.class);
  }

  public void saveHistory(PlaylistHistoryModel history) {
    // Saving again for the same playlist replaces the earlier record.
    repository.put(StorageKeyEnum.HISTORY_PLAYLIST, history.playlistId(), history);
  }
}
