package com.talnonex.domain.dtos;

/**
 * A null beforeItemId moves the item to the end of the playlist.
 */
public record ReorderPlaylistItemDto(String beforeItemId) {
}
