package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Google token response to a refresh; the refresh token is not read from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GoogleAccessTokenDto(
		@JsonProperty("access_token") String accessToken,
		@JsonProperty("expires_in") int expiresIn,
		@JsonProperty("scope") String scope,
		@JsonProperty("id_token") String idToken
) {
}
