/*
 * GitHub release JSON reduced to its tag name and asset list; every other field is ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubReleaseDto(
		@JsonProperty("tag_name") String tagName,
		@JsonProperty("assets") List<GitHubAssetDto> assets
) {
}
