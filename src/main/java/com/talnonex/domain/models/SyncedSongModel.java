package com.talnonex.domain.models;

/**
 * A synchronized song's file and the metadata written into it. videoIdTag tells whether the file
 * carries the video id tag.
 */
public record SyncedSongModel(String videoId, String file, String title, String artist, String album, int track, boolean videoIdTag) {
}
