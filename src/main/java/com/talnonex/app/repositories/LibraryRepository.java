/*
 * Persists the list of registered libraries plus per-library data scoped by library id: a tracker,
 * a running flag and a failure list. markRunning sets the flag and markFinished removes it, so
 * wasRunning is true for a library whose work started but was not marked finished. remove drops
 * the per-library entries but leaves the library list itself untouched, and removeLegacy wipes the
 * older keys together with their scoped variants.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.LibraryFailureModel;
import com.talnonex.domain.models.LibraryFailuresModel;
import com.talnonex.domain.models.LibraryListModel;
import com.talnonex.domain.models.LibraryModel;
import com.talnonex.domain.models.LibraryTrackerModel;
import com.talnonex.domain.models.MirrorTrackerModel;

import java.util.List;

// Almacén de las bibliotecas registradas y de sus trackers.
public class LibraryRepository {
  private final DiskStorageRepository repository;

  public LibraryRepository(DiskStorageRepository repository) { this.repository = repository; }

  // Bibliotecas registradas.
  public List<LibraryModel> readLibraries() {
    return repository.get(StorageKeyEnum.LIBRARY_LIST, LibraryListModel.class)
        .map(LibraryListModel::libraries)
        .orElseGet(List::of);
  }

  /**
   * The whole list is stored as one entry and replaced on each save.
   */
  public void saveLibraries(List<LibraryModel> libraries) {
    repository.put(StorageKeyEnum.LIBRARY_LIST, new LibraryListModel(libraries));
  }

  public LibraryTrackerModel readTracker(String libraryId) {
    return repository.get(StorageKeyEnum.LIBRARY_TRACKER, libraryId, LibraryTrackerModel.class)
        .orElseGet(() -> new LibraryTrackerModel(List.of()));
  }

  public void saveTracker(String libraryId, LibraryTrackerModel tracker) {
    repository.put(StorageKeyEnum.LIBRARY_TRACKER, libraryId, tracker);
  }

  public MirrorTrackerModel readMirrorTracker(String libraryId) {
    // Reads the same LIBRARY_TRACKER entry as readTracker, decoded as a different model, so a
    // library holds one tracker of either kind and saving one replaces the other.
    return repository.get(StorageKeyEnum.LIBRARY_TRACKER, libraryId, MirrorTrackerModel.class)
        .orElseGet(() -> new MirrorTrackerModel(List.of()));
  }

  public void saveMirrorTracker(String libraryId, MirrorTrackerModel tracker) {
    repository.put(StorageKeyEnum.LIBRARY_TRACKER, libraryId, tracker);
  }

  // Trabajo en curso por biblioteca.
  public boolean wasRunning(String libraryId) {
    return repository.get(StorageKeyEnum.LIBRARY_RUNNING, libraryId, Boolean.class)
        .orElse(false);
  }

  public void markRunning(String libraryId) {
    repository.put(StorageKeyEnum.LIBRARY_RUNNING, libraryId, Boolean.TRUE);
  }

  public void markFinished(String libraryId) {
    // Removes the entry instead of storing false; wasRunning then falls back to false.
    repository.remove(StorageKeyEnum.LIBRARY_RUNNING, libraryId);
  }

  // Fallos por biblioteca.
  public List<LibraryFailureModel> readFailures(String libraryId) {
    return repository.get(StorageKeyEnum.LIBRARY_FAILURES, libraryId, LibraryFailuresModel.class)
        .map(LibraryFailuresModel::failures)
        .orElseGet(List::of);
  }

  public void saveFailures(String libraryId, List<LibraryFailureModel> failures) {
    repository.put(StorageKeyEnum.LIBRARY_FAILURES, libraryId, new LibraryFailuresModel(failures));
  }

  public void remove(String libraryId) {
    // Each remove call flushes separately, so this rewrites the file three times.
    repository.remove(StorageKeyEnum.LIBRARY_TRACKER, libraryId);
    repository.remove(StorageKeyEnum.LIBRARY_RUNNING, libraryId);
    repository.remove(StorageKeyEnum.LIBRARY_FAILURES, libraryId);
  }

  // Borra los datos guardados bajo el esquema anterior.
  public void removeLegacy() {
    // removeAll matches both the bare key and its scoped entries.
    repository.removeAll(StorageKeyEnum.LEGACY_LIBRARY);
    repository.removeAll(StorageKeyEnum.LEGACY_LOCAL_MUSIC_FAILURES);
    repository.removeAll(StorageKeyEnum.LEGACY_LOCAL_MUSIC_RUNNING);
    repository.removeAll(StorageKeyEnum.LEGACY_LOCAL_MUSIC_TARGETS);
    repository.removeAll(StorageKeyEnum.LEGACY_LOCAL_MUSIC_TRACKER);
  }
}
