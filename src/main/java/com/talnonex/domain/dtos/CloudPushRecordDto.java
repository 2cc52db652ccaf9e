/*
 * Record pushed to the cloud; Include.ALWAYS writes every field, including a null id or null data.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;

import tools.jackson.databind.JsonNode;

@JsonInclude(JsonInclude.Include.ALWAYS)
public record CloudPushRecordDto(String collection, String id, JsonNode data, boolean deleted, long modifiedAt) {
}
