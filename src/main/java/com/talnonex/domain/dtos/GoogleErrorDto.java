/*
 * Google OAuth error JSON mapped to its error code and error_description text, with other keys
 * ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record GoogleErrorDto(
		@JsonProperty("error") String error,
		@JsonProperty("error_description") String errorDescription
) {
}
