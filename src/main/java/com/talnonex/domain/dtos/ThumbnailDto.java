package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a YouTube thumbnails map; only the url is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ThumbnailDto(
		@JsonProperty("url") String url
) {
}
