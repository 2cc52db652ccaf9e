package com.talnonex.domain.models;

import java.util.Map;

/**
 * A named section with its values in display order.
 */
public record SystemInfoSectionModel(String name, Map<String, String> values) {
}
