/*
 * Holds a stored smart list and keeps any JSON properties it does not name in extra, so reading
 * and then writing a list loses none of them.
 */
package com.talnonex.domain.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * Stored smart list. Unknown JSON properties go to extra and are written back out; schemaVersion,
 * sort and limit are boxed and may be null.
 */
public record SmartListModel(Integer schemaVersion, String kind, String name, JsonNode rule, SmartListSortModel sort, Integer limit, @JsonAnySetter @JsonAnyGetter Map<String, JsonNode> extra) {

	public SmartListModel {
		// A null extra becomes an empty map, so the accessor never returns null.
		extra = extra == null ? Map.of() : extra;
	}

	@JsonAnySetter
	@JsonAnyGetter
	public Map<String, JsonNode> extra() {
		return extra;
	}
}
