/*
 * Maps the snippet part of a playlist item; dates stay raw strings and thumbnails are ThumbnailDto
 * values keyed by the names in the reply.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * snippet of a YouTube playlist item; resourceId holds the video id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PlaylistItemSnippetDto(
		@JsonProperty("title") String title,
		@JsonProperty("description") String description,
		@JsonProperty("thumbnails") Map<String, ThumbnailDto> thumbnails,
		@JsonProperty("position") int position,
		@JsonProperty("videoOwnerChannelTitle") String videoOwnerChannelTitle,
		@JsonProperty("publishedAt") String publishedAt,
		@JsonProperty("resourceId") ResourceId resourceId
) {

	/**
	 * Only videoId is mapped from resourceId; other keys there are ignored.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record ResourceId(@JsonProperty("videoId") String videoId) {
	}
}
