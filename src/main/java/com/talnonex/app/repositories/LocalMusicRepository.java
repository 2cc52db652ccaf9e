/*
 * Stores local music data on disk as three single entries: the song details list, a flag that
 * enables identity handling, and the list of identity failures. Lists are wrapped in model records
 * and read back as empty immutable lists when absent.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.LocalIdentityFailureListModel;
import com.talnonex.domain.models.LocalIdentityFailureModel;
import com.talnonex.domain.models.LocalSongDetailsListModel;
import com.talnonex.domain.models.LocalSongDetailsModel;

import java.util.List;

// Datos de la música local.
public class LocalMusicRepository {
  private final DiskStorageRepository repository;

  public LocalMusicRepository(DiskStorageRepository repository) { this.repository = repository; }

  public List<LocalSongDetailsModel> readSongDetails() {
    return repository.get(StorageKeyEnum.LOCAL_MUSIC_SONG_DETAILS, LocalSongDetailsListModel.class)
        .map(LocalSongDetailsListModel::songs)
        .orElseGet(List::of);
  }

  public boolean isIdentityEnabled() {
    // Stays false until enableIdentity is called; no method here turns it back off.
    return repository.get(StorageKeyEnum.LOCAL_MUSIC_CUID_ENABLED, Boolean.class)
        .orElse(false);
  }

  public void enableIdentity() {
    repository.put(StorageKeyEnum.LOCAL_MUSIC_CUID_ENABLED, true);
  }

  public List<LocalIdentityFailureModel> readIdentityFailures() {
    return repository.get(StorageKeyEnum.LOCAL_MUSIC_CUID_FAILURES, LocalIdentityFailureListModel.class)
        .map(LocalIdentityFailureListModel::failures)
        .orElseGet(List::of);
  }

  public void saveIdentityFailures(List<LocalIdentityFailureModel> failures) {
    // Failures are replaced as a whole list, so callers must pass the full updated list.
    repository.put(StorageKeyEnum.LOCAL_MUSIC_CUID_FAILURES, new LocalIdentityFailureListModel(failures));
  }

  public void saveSongDetails(List<LocalSongDetailsModel> songs) {
    repository.put(StorageKeyEnum.LOCAL_MUSIC_SONG_DETAILS, new LocalSongDetailsListModel(songs));
  }
}
