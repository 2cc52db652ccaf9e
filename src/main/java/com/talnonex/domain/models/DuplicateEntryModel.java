/*
 * A playlist item together with the id and title of its playlist.
 */
package com.talnonex.domain.models;

public record DuplicateEntryModel(String playlistId, String playlistTitle, PlaylistItemModel item) {
}
