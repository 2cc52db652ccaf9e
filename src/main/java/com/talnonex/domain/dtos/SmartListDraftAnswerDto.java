package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talnonex.domain.models.SmartListSortModel;

import java.util.List;

/**
 * Answer of the smart list drafting, as the smart_list schema asks for it; limit 0 means no limit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SmartListDraftAnswerDto(
		@JsonProperty("name") String name,
		@JsonProperty("explanation") String explanation,
		@JsonProperty("groups") List<SmartListDraftGroupDto> groups,
		@JsonProperty("sort") SmartListSortModel sort,
		@JsonProperty("limit") Integer limit,
		@JsonProperty("unsupported") List<String> unsupported
) {
}
