/*
 * Jackson-mapped error detail carrying only the message text; other fields are ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AiErrorDto(@JsonProperty("message") String message) {
}
