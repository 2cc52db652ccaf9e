package com.talnonex.domain.models;

import java.util.List;

/**
 * A synchronized playlist with its folder under the music folder and the songs written there.
 */
public record SyncedPlaylistModel(String playlistId, String folder, List<SyncedSongModel> songs) {
}
