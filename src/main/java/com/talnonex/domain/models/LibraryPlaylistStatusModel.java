/*
 * Per-playlist copy progress: folder, plus song, copied and missing counts.
 */
package com.talnonex.domain.models;

public record LibraryPlaylistStatusModel(String playlistId, String folder, int songs, int copied, int missing) {
}
