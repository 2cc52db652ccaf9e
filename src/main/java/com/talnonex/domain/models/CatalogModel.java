/*
 * Catalog listing: song entries, label entries, and a count of unidentified items.
 */
package com.talnonex.domain.models;

import java.util.List;

public record CatalogModel(List<CatalogSongEntryModel> songs, List<CatalogLabelEntryModel> labels, int unidentified) {
}
