package com.talnonex.domain.models;

/**
 * Label as the phone receives it.
 */
public record PhoneCatalogLabelModel(String id, String name, String background, String color) {
}
