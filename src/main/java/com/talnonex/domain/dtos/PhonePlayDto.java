package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One play of a song on the phone; seq increases with every play recorded there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PhonePlayDto(String id, boolean skipped, long at, long seq) {
}
