/*
 * ffprobe format section; duration and bit_rate stay strings as they appear in the JSON, so
 * callers must parse any numbers themselves.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record FfprobeFormatDto(
		@JsonProperty("duration") String duration,
		@JsonProperty("bit_rate") String bitRate,
		@JsonProperty("tags") Map<String, String> tags
) {
}
