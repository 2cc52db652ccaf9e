/*
 * Local song with id, path, title, artist, duration, size, modified time, and a read flag.
 */
package com.talnonex.domain.models;

public record LocalSongModel(String id, String path, String title, String artist, Integer duration, long size, long modified, boolean read) {
}
