/*
 * Stored label record with a schema version. Jackson's any-setter and any-getter gather undeclared
 * JSON properties into extra and write them back out, so those properties survive a read followed
 * by a write.
 */
package com.talnonex.domain.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.Map;

import tools.jackson.databind.JsonNode;

public record CatalogLabelModel(int schemaVersion, String name, String background, String color, String description, @JsonAnySetter @JsonAnyGetter Map<String, JsonNode> extra) {

	public CatalogLabelModel {
		// A null extra is replaced by an empty map, so extra() never returns null.
		extra = extra == null ? Map.of() : extra;
	}

	public CatalogLabelModel(int schemaVersion, String name, String background, String color, String description) {
		this(schemaVersion, name, background, color, description, Map.of());
	}

	@JsonAnySetter
	@JsonAnyGetter
	public Map<String, JsonNode> extra() {
		return extra;
	}
}
