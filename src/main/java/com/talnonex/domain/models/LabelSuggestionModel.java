/*
 * One label suggestion: song id, label name, and an integer confidence.
 */
package com.talnonex.domain.models;

public record LabelSuggestionModel(String songId, String name, int confidence) {
}
