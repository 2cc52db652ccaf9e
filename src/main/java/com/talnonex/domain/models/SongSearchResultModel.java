package com.talnonex.domain.models;

import java.util.List;

/**
 * A matching song and every playlist position it was found at.
 */
public record SongSearchResultModel(PlaylistItemModel song, List<SongLocationModel> locations) {
}
