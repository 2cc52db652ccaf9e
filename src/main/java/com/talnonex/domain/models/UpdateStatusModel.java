package com.talnonex.domain.models;

/**
 * Current version and the latest known one; latest and checkedAt are null until the first check.
 */
public record UpdateStatusModel(String version, String latest, boolean available, Long checkedAt) {
}
