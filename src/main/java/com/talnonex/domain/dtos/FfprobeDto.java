/*
 * Top-level ffprobe JSON output: the container format section plus the list of streams, with other
 * keys ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record FfprobeDto(
		@JsonProperty("format") FfprobeFormatDto format,
		@JsonProperty("streams") List<FfprobeStreamDto> streams
) {
}
