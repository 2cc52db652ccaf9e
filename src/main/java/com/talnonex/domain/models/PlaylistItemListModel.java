package com.talnonex.domain.models;

import java.util.List;

/**
 * A playlist's items and when they were read from YouTube.
 */
public record PlaylistItemListModel(List<PlaylistItemModel> list, long readAt) {
}
