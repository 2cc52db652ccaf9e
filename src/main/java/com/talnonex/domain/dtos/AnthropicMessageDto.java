/*
 * Message part of an Anthropic event, keeping only the model name and the token usage.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AnthropicMessageDto(@JsonProperty("model") String model, @JsonProperty("usage") AiUsageDto usage) {
}
