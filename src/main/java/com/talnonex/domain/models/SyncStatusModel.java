package com.talnonex.domain.models;

import java.util.List;

/**
 * Running and checking flags, the music folder, per-playlist status, failures, the quota a
 * synchronization costs and the last integrity check, null when none ran.
 */
public record SyncStatusModel(boolean running, boolean checking, String musicFolder, List<SyncPlaylistStatusModel> playlists, List<SyncFailureModel> failures, int quotaCost, SyncIntegrityModel integrity) {
}
