/*
 * Update information holding a version string and a sha, read from JSON.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record LatestUpdateDto(String version, String sha) {
}
