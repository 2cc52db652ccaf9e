/*
 * Immutable pair of a string id and a url string.
 */
package com.talnonex.domain.models;

public record AuthStartModel(String id, String url) {
}
