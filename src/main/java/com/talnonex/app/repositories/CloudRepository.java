/*
 * Persists cloud sync state on disk: the device record, a cursor string, a pending queue of
 * records, one replica list per collection, a secret key and a map of secret hashes. Lists and
 * maps are wrapped in model records before storage and unwrapped on read, with empty defaults when
 * an entry is absent.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.CloudCollectionEnum;
import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.CloudDeviceModel;
import com.talnonex.domain.models.CloudRecordListModel;
import com.talnonex.domain.models.CloudRecordModel;
import com.talnonex.domain.models.CloudSecretHashesModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

// Datos de sincronización con la nube.
public class CloudRepository {
  private final DiskStorageRepository repository;

  public CloudRepository(DiskStorageRepository repository) { this.repository = repository; }

  public Optional<CloudDeviceModel> readDevice() {
    return repository.get(StorageKeyEnum.CLOUD_DEVICE, CloudDeviceModel.class);
  }

  public void saveDevice(CloudDeviceModel device) {
    repository.put(StorageKeyEnum.CLOUD_DEVICE, device);
  }

  public Optional<String> readCursor() {
    return repository.get(StorageKeyEnum.CLOUD_CURSOR, String.class);
  }

  public void saveCursor(String cursor) {
    repository.put(StorageKeyEnum.CLOUD_CURSOR, cursor);
  }

  public List<CloudRecordModel> readQueue() {
    // An absent queue yields an immutable empty list, so callers must copy it before adding.
    return repository.get(StorageKeyEnum.CLOUD_QUEUE, CloudRecordListModel.class)
        .map(CloudRecordListModel::records)
        .orElseGet(List::of);
  }

  public void saveQueue(List<CloudRecordModel> records) {
    // The whole queue is replaced; there is no append.
    repository.put(StorageKeyEnum.CLOUD_QUEUE, new CloudRecordListModel(records));
  }

  public List<CloudRecordModel> readReplica(CloudCollectionEnum collection) {
    // Each collection has its own entry scoped by collection.id(), so replicas of different
    // collections never overwrite each other.
    return repository.get(StorageKeyEnum.CLOUD_REPLICA, collection.id(), CloudRecordListModel.class)
        .map(CloudRecordListModel::records)
        .orElseGet(List::of);
  }

  public void saveReplica(CloudCollectionEnum collection, List<CloudRecordModel> records) {
    repository.put(StorageKeyEnum.CLOUD_REPLICA, collection.id(), new CloudRecordListModel(records));
  }

  public Optional<String> readSecretKey() {
    return repository.get(StorageKeyEnum.CLOUD_SECRET_KEY, String.class);
  }

  public void saveSecretKey(String key) {
    repository.put(StorageKeyEnum.CLOUD_SECRET_KEY, key);
  }

  public void removeSecretKey() {
    repository.remove(StorageKeyEnum.CLOUD_SECRET_KEY);
  }

  public Map<String, String> readSecretHashes() {
    // Wrapped in a new HashMap so the caller gets a mutable copy even when the entry is missing
    // and Map.of() is used.
    return new HashMap<>(repository.get(StorageKeyEnum.CLOUD_SECRET_HASHES, CloudSecretHashesModel.class)
        .map(CloudSecretHashesModel::hashes)
        .orElseGet(Map::of));
  }

  public void saveSecretHashes(Map<String, String> hashes) {
    repository.put(StorageKeyEnum.CLOUD_SECRET_HASHES, new CloudSecretHashesModel(hashes));
  }
}
