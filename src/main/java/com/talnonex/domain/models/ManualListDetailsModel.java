/*
 * Wraps a list of catalog song entries with the list's id and name and a supported flag.
 */
package com.talnonex.domain.models;

import java.util.List;

public record ManualListDetailsModel(String id, String name, boolean supported, List<CatalogSongEntryModel> songs) {
}
