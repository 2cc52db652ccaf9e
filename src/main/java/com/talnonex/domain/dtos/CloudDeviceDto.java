/*
 * Device id and name read from cloud service JSON, with extra fields ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CloudDeviceDto(String id, String name) {
}
