/*
 * Deserializes one page of playlists, keeping only items and nextPageToken.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of a YouTube playlists list; nextPageToken is null on the last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PlaylistListDto(
		@JsonProperty("items") List<PlaylistDto> items,
		@JsonProperty("nextPageToken") String nextPageToken
) {

	/**
	 * Runs on direct construction as well as deserialization, so items is always non-null.
	 */
	public PlaylistListDto {
		// A missing or null items field becomes an empty list, never null.
		items = items == null ? List.of() : items;
	}
}
