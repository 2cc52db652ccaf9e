package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * contentDetails of a YouTube video: the ISO 8601 duration and the content rating.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VideoContentDetailsDto(
		@JsonProperty("duration") String duration,
		@JsonProperty("contentRating") ContentRatingDto contentRating
) {
}
