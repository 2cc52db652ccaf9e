package com.talnonex.domain.models;

import java.util.List;

/**
 * Smart or manual list with the ids of its songs.
 */
public record PhoneCatalogListModel(String id, String name, String kind, List<String> songs) {
}
