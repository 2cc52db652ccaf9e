package com.talnonex.domain.models;

/**
 * Field the songs are sorted by and its direction, asc or desc.
 */
public record SmartListSortModel(String field, String direction) {
}
