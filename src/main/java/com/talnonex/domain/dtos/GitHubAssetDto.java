/*
 * Release asset from the GitHub API: file name, browser download URL and digest string, with other
 * fields ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubAssetDto(
		@JsonProperty("name") String name,
		@JsonProperty("browser_download_url") String browserDownloadUrl,
		@JsonProperty("digest") String digest
) {
}
