package com.talnonex.domain.models;

/**
 * A playlist song with its file on disk; file and details are null when it isn't downloaded.
 */
public record SyncSongDetailsModel(String videoId, String file, String title, String artist, int track, boolean exists, SyncFileDetailsModel details) {
}
