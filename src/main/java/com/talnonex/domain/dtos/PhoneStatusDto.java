package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * usableSpace is in bytes; filesAccess tells whether the phone grants All files access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PhoneStatusDto(String model, String version, String android, long usableSpace, boolean filesAccess) {
}
