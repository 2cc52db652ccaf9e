package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

/**
 * Token usage as both Anthropic and OpenAI report it. A missing or null count reads as 0, since
 * Anthropic's message_delta may send input_tokens as null; cache fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AiUsageDto(
		@JsonProperty("input_tokens") @JsonSetter(nulls = Nulls.AS_EMPTY) long inputTokens,
		@JsonProperty("output_tokens") @JsonSetter(nulls = Nulls.AS_EMPTY) long outputTokens
) {
}
