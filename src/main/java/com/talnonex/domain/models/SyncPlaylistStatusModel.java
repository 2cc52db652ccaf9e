package com.talnonex.domain.models;

/**
 * Per-playlist counts of songs, downloaded and missing. folder is null before the first
 * synchronization.
 */
public record SyncPlaylistStatusModel(String playlistId, String title, String folder, int songs, int downloaded, int missing) {
}
