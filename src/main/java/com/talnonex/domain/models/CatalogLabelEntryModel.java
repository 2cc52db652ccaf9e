/*
 * Label as listed in the catalog: id, name, background, color and description.
 */
package com.talnonex.domain.models;

public record CatalogLabelEntryModel(String id, String name, String background, String color, String description) {
}
