package com.talnonex.domain.models;

import java.util.Map;

/**
 * Installed release of each tool, keyed by tool id.
 */
public record MediaToolReleasesModel(Map<String, String> releases) {
}
