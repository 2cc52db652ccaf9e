package com.talnonex.domain.models;

/**
 * What ffprobe read from a song file, keyed by its modification time and size. duration is in
 * seconds and bitrate in kb/s; error is null when the file is readable.
 */
public record SyncFileDetailsModel(long modifiedAt, long size, Integer duration, Integer bitrate, boolean cover, boolean normalized, boolean videoIdTag, String error) {
}
