package com.talnonex.domain.models;

/**
 * A download option: a height or audio only, with its estimated size in bytes when known.
 */
public record VideoQualityModel(String id, String label, Integer height, Long size) {
}
