package com.talnonex.domain.models;

/**
 * Counts of a playlist history; lastEventAt is null when there are no events.
 */
public record PlaylistHistorySummaryModel(String playlistId, String title, boolean inAccount, int videos, int present, int gone, int events, Long lastEventAt) {
}
