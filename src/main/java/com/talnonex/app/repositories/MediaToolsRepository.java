/*
 * Records the release string last saved for each media tool in one disk map keyed by tool id.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.MediaToolEnum;
import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.MediaToolReleasesModel;

import java.util.HashMap;
import java.util.Map;

// Versiones de las herramientas de medios.
public class MediaToolsRepository {
  private final DiskStorageRepository repository;

  public MediaToolsRepository(DiskStorageRepository repository) { this.repository = repository; }

  public Map<String, String> getReleases() {
    return repository.get(StorageKeyEnum.MEDIA_TOOLS_RELEASES, MediaToolReleasesModel.class)
        .map(MediaToolReleasesModel::releases)
        .orElseGet(Map::of);
  }

  public void saveRelease(MediaToolEnum tool, String release) {
    // Copied first because the default Map.of() used for an absent entry is immutable; the whole
    // map is then written back with only this tool changed.
    Map<String, String> releases = new HashMap<>(getReleases());
    releases.put(tool.id(), release);
    repository.put(StorageKeyEnum.MEDIA_TOOLS_RELEASES, new MediaToolReleasesModel(releases));
  }
}
