package com.talnonex.domain.models;

import java.util.List;

/**
 * A playlist's video snapshot and its event log.
 */
public record PlaylistHistoryModel(String playlistId, String title, List<PlaylistHistoryVideoModel> videos, List<PlaylistHistoryEventModel> events) {
}
