/*
 * Pairs a cloud device with a token string, both read from JSON.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CloudLinkedDeviceDto(CloudDeviceDto device, String token) {
}
