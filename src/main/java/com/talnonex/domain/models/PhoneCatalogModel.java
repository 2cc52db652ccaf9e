package com.talnonex.domain.models;

import java.util.List;

/**
 * Catalog sent to the phone; applied and playsApplied are the newest change time and play seq
 * taken from it, null when there were none.
 */
public record PhoneCatalogModel(int schemaVersion, Long applied, Long playsApplied, List<PhoneCatalogLabelModel> labels, List<PhoneCatalogSongModel> songs, List<PhoneCatalogListModel> lists) {
}
