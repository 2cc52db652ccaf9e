/*
 * Jackson-mapped wrapper for an AI error response, keeping only its error object.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AiErrorBodyDto(@JsonProperty("error") AiErrorDto error) {
}
