/*
 * Stored song record with a schema version. Undeclared JSON properties are kept in extra through
 * Jackson's any-setter and any-getter and are written back out. Every numeric and boolean field
 * except schemaVersion is boxed, so a missing value is null rather than zero or false.
 */
package com.talnonex.domain.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

public record CatalogSongModel(int schemaVersion, String title, String artist, Integer duration, List<String> folders, List<String> labels, Integer rating, Boolean liked, Long addedAt, Long publishedAt, Integer plays, Integer skips, Long lastPlayed, Long likedAt, Long ratedAt, @JsonAnySetter @JsonAnyGetter Map<String, JsonNode> extra) {

	public CatalogSongModel {
		extra = extra == null ? Map.of() : extra;
	}

	/**
	 * This shorter constructor leaves plays, skips, lastPlayed, likedAt and ratedAt null, and
	 * extra empty.
	 */
	public CatalogSongModel(int schemaVersion, String title, String artist, Integer duration, List<String> folders, List<String> labels, Integer rating, Boolean liked, Long addedAt, Long publishedAt) {
		this(schemaVersion, title, artist, duration, folders, labels, rating, liked, addedAt, publishedAt, null, null, null, null, null, Map.of());
	}

	@JsonAnySetter
	@JsonAnyGetter
	public Map<String, JsonNode> extra() {
		return extra;
	}
}
