package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One shape for every stream event of the Responses API; fields a given type lacks stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OpenAiEventDto(
		@JsonProperty("type") String type,
		@JsonProperty("delta") String delta,
		@JsonProperty("message") String message,
		@JsonProperty("response") OpenAiResponseDto response
) {
}
