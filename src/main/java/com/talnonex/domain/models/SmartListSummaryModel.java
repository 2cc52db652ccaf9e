package com.talnonex.domain.models;

/**
 * Counts matched songs and available songs instead of listing them.
 */
public record SmartListSummaryModel(String id, String name, boolean supported, int songs, int available) {
}
