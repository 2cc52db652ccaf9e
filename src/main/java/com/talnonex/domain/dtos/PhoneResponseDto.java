package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import tools.jackson.databind.JsonNode;

/**
 * Envelope of the phone API: data stays an untyped JsonNode, and error is null on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PhoneResponseDto(JsonNode data, ErrorDto error) {

	/**
	 * Only code and message are mapped.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record ErrorDto(int code, String message) {
	}
}
