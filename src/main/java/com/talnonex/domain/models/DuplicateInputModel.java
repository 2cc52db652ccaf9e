/*
 * Input for one duplicate target: its playlists, its items, and a playlist for each string key.
 */
package com.talnonex.domain.models;

import java.util.List;
import java.util.Map;

public record DuplicateInputModel(String id, String title, List<String> playlists, List<PlaylistItemModel> items, Map<String, PlaylistModel> playlistOfItem) {
}
