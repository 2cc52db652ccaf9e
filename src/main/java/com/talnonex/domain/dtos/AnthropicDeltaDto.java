package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Delta of a stream event: text_delta carries text, message_delta carries stop_reason.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnthropicDeltaDto(
		@JsonProperty("type") String type,
		@JsonProperty("text") String text,
		@JsonProperty("stop_reason") String stopReason
) {
}
