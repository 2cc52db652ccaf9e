package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Every value is written as text; the ones the operator does not use come empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SmartListDraftConditionDto(
		@JsonProperty("field") String field,
		@JsonProperty("operator") String operator,
		@JsonProperty("value") String value,
		@JsonProperty("min") String min,
		@JsonProperty("max") String max
) {
}
