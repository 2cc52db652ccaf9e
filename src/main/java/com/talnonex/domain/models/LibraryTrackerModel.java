/*
 * Wraps the tracked playlists under a playlists field.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LibraryTrackerModel(List<LibraryPlaylistModel> playlists) {
}
