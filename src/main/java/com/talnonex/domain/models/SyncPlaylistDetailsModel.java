package com.talnonex.domain.models;

import java.util.List;

/**
 * A genre playlist's status with the details of each of its songs.
 */
public record SyncPlaylistDetailsModel(SyncPlaylistStatusModel playlist, List<SyncSongDetailsModel> songs) {
}
