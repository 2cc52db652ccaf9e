/*
 * Generic cloud response envelope holding a success flag, raw JSON data and an error object.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import tools.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CloudResponseDto(boolean success, JsonNode data, CloudErrorDto error) {
}
