/*
 * Tracked playlist: its folder, its songs, and the cover's size and modification time, both
 * nullable.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LibraryPlaylistModel(String playlistId, String folder, List<LibrarySongModel> songs, Long coverSize, Long coverModified) {
}
