package com.talnonex.domain.models;

import java.util.List;

/**
 * Song as the phone receives it; liked, plays and skips are primitives.
 */
public record PhoneCatalogSongModel(String id, String title, String artist, Integer duration, List<String> folders, List<String> labels, Integer rating, boolean liked, Long addedAt, int plays, int skips, Long lastPlayed) {
}
