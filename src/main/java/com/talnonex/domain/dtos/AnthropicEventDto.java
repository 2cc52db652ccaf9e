/*
 * One streamed event from the Anthropic API with its type, message, delta, usage or error; fields
 * missing from the JSON stay null and unknown ones are ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AnthropicEventDto(
		@JsonProperty("type") String type,
		@JsonProperty("message") AnthropicMessageDto message,
		@JsonProperty("delta") AnthropicDeltaDto delta,
		@JsonProperty("usage") AiUsageDto usage,
		@JsonProperty("error") AiErrorDto error
) {
}
