/*
 * One ffprobe stream: codec_type such as audio or video, its disposition flags and the stream's
 * tag map.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record FfprobeStreamDto(
		@JsonProperty("codec_type") String codecType,
		@JsonProperty("disposition") FfprobeDispositionDto disposition,
		@JsonProperty("tags") Map<String, String> tags
) {
}
