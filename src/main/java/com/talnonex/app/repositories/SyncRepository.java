/*
 * Persists sync state in the disk store: per-playlist sync records keyed by playlist id, the sync
 * root path, a running flag, the failure list and an integrity record. Per-file details are kept
 * only in the memory store and are lost whenever it is cleared. The running flag is written by
 * markRunning and deleted by markFinished, so wasRunning reports true whenever markRunning was
 * called without a later markFinished.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.MemoryKeyEnum;
import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.SyncFailureModel;
import com.talnonex.domain.models.SyncFailuresModel;
import com.talnonex.domain.models.SyncFileDetailsModel;
import com.talnonex.domain.models.SyncIntegrityModel;
import com.talnonex.domain.models.SyncedPlaylistModel;

import java.util.List;
import java.util.Optional;

public class SyncRepository {

    private final DiskStorageRepository repository;
    private final MemoryStorageRepository memory;

    public SyncRepository(DiskStorageRepository repository, MemoryStorageRepository memory) {
        this.repository = repository;
        this.memory = memory;
    }

    public Optional<SyncedPlaylistModel> readPlaylist(String playlistId) {
        return repository.get(StorageKeyEnum.SYNC_PLAYLIST, playlistId, SyncedPlaylistModel.class);
    }

    public List<SyncedPlaylistModel> readPlaylists() {
        return repository.getAll(StorageKeyEnum.SYNC_PLAYLIST, SyncedPlaylistModel.class);
    }

    /**
     * The record is keyed by its own playlistId, so saving a record with an existing id replaces
     * the earlier one.
     */
    public void savePlaylist(SyncedPlaylistModel playlist) {
        repository.put(StorageKeyEnum.SYNC_PLAYLIST, playlist.playlistId(), playlist);
    }

    public void removePlaylist(String playlistId) {
        repository.remove(StorageKeyEnum.SYNC_PLAYLIST, playlistId);
    }

    public String readRoot() {
        return repository.get(StorageKeyEnum.SYNC_ROOT, String.class).orElse(null);
    }

    public void saveRoot(String root) {
        repository.put(StorageKeyEnum.SYNC_ROOT, root);
    }

    /**
     * A missing flag reads as false; the flag is removed rather than stored as false.
     */
    public boolean wasRunning() {
        return repository.get(StorageKeyEnum.SYNC_RUNNING, Boolean.class).orElse(false);
    }

    public void markRunning() {
        repository.put(StorageKeyEnum.SYNC_RUNNING, true);
    }

    public void markFinished() {
        repository.remove(StorageKeyEnum.SYNC_RUNNING);
    }

    /**
     * Failures are stored wrapped in SyncFailuresModel; a missing entry yields an empty immutable
     * list rather than null.
     */
    public List<SyncFailureModel> readFailures() {
        return repository.get(StorageKeyEnum.SYNC_FAILURES, SyncFailuresModel.class).map(SyncFailuresModel::failures).orElseGet(List::of);
    }

    public void saveFailures(List<SyncFailureModel> failures) {
        repository.put(StorageKeyEnum.SYNC_FAILURES, new SyncFailuresModel(failures));
    }

    public Optional<SyncIntegrityModel> readIntegrity() {
        return repository.get(StorageKeyEnum.SYNC_INTEGRITY, SyncIntegrityModel.class);
    }

    public void saveIntegrity(SyncIntegrityModel integrity) {
        repository.put(StorageKeyEnum.SYNC_INTEGRITY, integrity);
    }

    /**
     * Memory only, so this returns empty for any path not saved since the memory store was last
     * cleared.
     */
    public Optional<SyncFileDetailsModel> readFileDetails(String path) {
        return memory.get(MemoryKeyEnum.SYNC_FILE_DETAILS, path, SyncFileDetailsModel.class);
    }

    public void saveFileDetails(String path, SyncFileDetailsModel details) {
        memory.put(MemoryKeyEnum.SYNC_FILE_DETAILS, path, details);
    }
}
