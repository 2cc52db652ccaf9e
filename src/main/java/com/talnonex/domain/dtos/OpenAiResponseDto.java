package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response object of the Responses API; only the final state, its reason and the usage are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OpenAiResponseDto(
		@JsonProperty("status") String status,
		@JsonProperty("model") String model,
		@JsonProperty("error") AiErrorDto error,
		@JsonProperty("incomplete_details") IncompleteDetails incompleteDetails,
		@JsonProperty("usage") AiUsageDto usage
) {

	/**
	 * Why an incomplete response stopped, such as max_output_tokens or content_filter.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record IncompleteDetails(@JsonProperty("reason") String reason) {
	}
}
