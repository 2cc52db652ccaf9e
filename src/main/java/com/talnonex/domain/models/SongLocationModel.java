package com.talnonex.domain.models;

/**
 * Where a song sits: the playlist and its position there.
 */
public record SongLocationModel(String playlistId, String playlistTitle, int position) {
}
