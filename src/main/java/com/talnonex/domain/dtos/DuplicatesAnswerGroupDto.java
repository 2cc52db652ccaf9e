/*
 * One duplicate group: integer item positions, a kind label, a boxed confidence and an
 * explanation; any field missing from the JSON is null.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DuplicatesAnswerGroupDto(
		@JsonProperty("items") List<Integer> items,
		@JsonProperty("kind") String kind,
		@JsonProperty("confidence") Integer confidence,
		@JsonProperty("explanation") String explanation
) {
}
