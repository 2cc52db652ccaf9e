/*
 * Numeric code and message of a cloud service error, with unknown fields ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CloudErrorDto(int code, String message) {
}
