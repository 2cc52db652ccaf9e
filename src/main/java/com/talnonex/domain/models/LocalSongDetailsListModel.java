/*
 * Wraps local song details under a songs field.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LocalSongDetailsListModel(List<LocalSongDetailsModel> songs) {
}
