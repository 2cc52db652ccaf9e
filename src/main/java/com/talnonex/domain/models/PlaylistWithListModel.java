package com.talnonex.domain.models;

import java.util.List;
import java.util.Map;

/**
 * A playlist with its items, their status, when they were read and the remembered details of the
 * gone ones, keyed by video id.
 */
public record PlaylistWithListModel(PlaylistModel playlist, List<PlaylistItemModel> items, PlaylistStatusModel status, long readAt, Map<String, PlaylistHistoryVideoModel> remembered) {
}
