/*
 * List summary: id, name, supported flag, and the song and available counts.
 */
package com.talnonex.domain.models;

public record ManualListSummaryModel(String id, String name, boolean supported, int songs, int available) {
}
