package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * snippet of a YouTube playlist; thumbnails are keyed by size (default, medium, high...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PlaylistSnippetDto(
		@JsonProperty("title") String title,
		@JsonProperty("description") String description,
		@JsonProperty("thumbnails") Map<String, ThumbnailDto> thumbnails,
		@JsonProperty("publishedAt") String publishedAt
) {
}
