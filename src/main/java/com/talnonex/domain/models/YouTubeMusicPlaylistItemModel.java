package com.talnonex.domain.models;

/**
 * A YouTube Music playlist entry; setVideoId identifies the entry for removals and moves.
 */
public record YouTubeMusicPlaylistItemModel(String videoId, String setVideoId, int position) {
}
