package com.talnonex.domain.models;

/**
 * A failed playlist or song of a synchronization with the reason it failed; ids and titles are
 * null when the failure isn't tied to one.
 */
public record SyncFailureModel(String playlistId, String playlistTitle, String videoId, String title, String reason) {
}
