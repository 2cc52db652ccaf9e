/*
 * Maps a playlist resource from the YouTube API, with unknown properties ignored at every level.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A YouTube playlist resource; status and contentDetails are null when their part was not asked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PlaylistDto(
		@JsonProperty("id") String id,
		@JsonProperty("snippet") PlaylistSnippetDto snippet,
		@JsonProperty("status") Status status,
		@JsonProperty("contentDetails") ContentDetails contentDetails
) {

	/**
	 * Only the privacy status is mapped from the status part.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Status(@JsonProperty("privacyStatus") String privacyStatus) {
	}

	/**
	 * A missing itemCount reads as 0, the default for a primitive int.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record ContentDetails(@JsonProperty("itemCount") int itemCount) {
	}
}
