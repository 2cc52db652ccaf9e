package com.talnonex.domain.models;

/**
 * A media tool with its installed and latest releases, null when unknown.
 */
public record MediaToolModel(String id, String label, String purpose, String release, boolean installed, String latest, boolean updateAvailable, boolean busy) {
}
