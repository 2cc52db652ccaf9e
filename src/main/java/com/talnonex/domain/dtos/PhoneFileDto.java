package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Path relative to the library root, with slashes, and size in bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PhoneFileDto(String path, long size) {
}
