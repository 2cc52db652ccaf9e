package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A group passes when any condition matches, or when none does for an exclude group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SmartListDraftGroupDto(
		@JsonProperty("exclude") boolean exclude,
		@JsonProperty("conditions") List<SmartListDraftConditionDto> conditions
) {
}
