package com.talnonex.domain.models;

/**
 * A synced song file that can't be read, with the error.
 */
public record SyncIntegrityIssueModel(String playlistId, String playlistTitle, String videoId, String file, String error) {
}
