/*
 * Current tags shown beside the next tags for one file.
 */
package com.talnonex.domain.models;

public record LocalTagsPreviewModel(LocalSongTagsModel current, LocalSongTagsModel next) {
}
