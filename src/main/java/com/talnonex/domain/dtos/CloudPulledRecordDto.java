/*
 * One pulled cloud record with its raw JSON payload, a deletion flag, a modification timestamp and
 * the source device id.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import tools.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CloudPulledRecordDto(String collection, String id, JsonNode data, boolean deleted, long modifiedAt, String deviceId) {
}
