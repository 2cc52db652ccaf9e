/*
 * Maps one playlistItem resource from the YouTube API; properties not named here are ignored,
 * including in the nested records.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A YouTube playlistItem resource; status and contentDetails are null when their part was not
 * asked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PlaylistItemDto(
		@JsonProperty("id") String id,
		@JsonProperty("snippet") PlaylistItemSnippetDto snippet,
		@JsonProperty("status") Status status,
		@JsonProperty("contentDetails") ContentDetails contentDetails
) {

	/**
	 * Only the item's privacy status is mapped from its status part.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Status(@JsonProperty("privacyStatus") String privacyStatus) {
	}

	/**
	 * The publish date stays a raw string; nothing here parses it.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record ContentDetails(@JsonProperty("videoPublishedAt") String videoPublishedAt) {
	}
}
