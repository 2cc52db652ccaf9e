/*
 * Stored manual list with a boxed schema version, a kind, a name and song strings. Jackson keeps
 * undeclared properties in extra and writes them back out, and a null extra becomes an empty map.
 */
package com.talnonex.domain.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

public record ManualListModel(Integer schemaVersion, String kind, String name, List<String> songs, @JsonAnySetter @JsonAnyGetter Map<String, JsonNode> extra) {

	public ManualListModel {
		extra = extra == null ? Map.of() : extra;
	}

	@JsonAnySetter
	@JsonAnyGetter
	public Map<String, JsonNode> extra() {
		return extra;
	}
}
