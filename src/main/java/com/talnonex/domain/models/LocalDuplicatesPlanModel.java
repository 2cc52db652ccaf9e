/*
 * Duplicate groups together with the videos and local songs they involve.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LocalDuplicatesPlanModel(List<DuplicateGroupModel> groups, List<PlaylistItemModel> videos, List<LocalSongModel> songs) {
}
