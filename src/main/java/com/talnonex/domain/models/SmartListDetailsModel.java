package com.talnonex.domain.models;

import java.util.List;

import tools.jackson.databind.JsonNode;

/**
 * Smart list with its rule and the songs it resolves to, empty when it is not supported.
 */
public record SmartListDetailsModel(String id, String name, boolean supported, JsonNode rule, SmartListSortModel sort, Integer limit, List<CatalogSongEntryModel> songs) {
}
