/*
 * A file's tag values, plus whether its tags are writable.
 */
package com.talnonex.domain.models;

public record LocalSongTagsModel(String path, boolean writable, String title, String artist, String album, String track, String date, String genre) {
}
