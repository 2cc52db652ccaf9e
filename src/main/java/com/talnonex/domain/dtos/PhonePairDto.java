package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Pairing result: the phone's id and device name, and the token this computer sends to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PhonePairDto(String id, String device, String token) {
}
