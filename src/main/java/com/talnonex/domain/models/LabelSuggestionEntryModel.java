/*
 * Suggested label name for a song, with the song's title and artist, an existing flag, and a
 * confidence value.
 */
package com.talnonex.domain.models;

public record LabelSuggestionEntryModel(String songId, String title, String artist, String name, boolean existing, int confidence) {
}
