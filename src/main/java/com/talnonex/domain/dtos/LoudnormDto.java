/*
 * Values reported by ffmpeg's loudnorm filter: integrated loudness, true peak, loudness range,
 * threshold and target offset, all kept as strings.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record LoudnormDto(
		@JsonProperty("input_i") String inputI,
		@JsonProperty("input_tp") String inputTp,
		@JsonProperty("input_lra") String inputLra,
		@JsonProperty("input_thresh") String inputThresh,
		@JsonProperty("target_offset") String targetOffset
) {
}
