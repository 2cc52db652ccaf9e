/*
 * Song as listed in the catalog, with play counts, nullable Long timestamps, and availability and
 * playable flags.
 */
package com.talnonex.domain.models;

import java.util.List;

public record CatalogSongEntryModel(String id, String title, String artist, Integer duration, List<String> folders, List<String> labels, Integer rating, boolean liked, Long addedAt, Long publishedAt, int plays, int skips, Long lastPlayed, boolean available, boolean playable) {
}
