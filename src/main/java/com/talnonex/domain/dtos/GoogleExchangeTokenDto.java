package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Respuesta cruda del intercambio de tokens de Google.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GoogleExchangeTokenDto(
		@JsonProperty("access_token") String accessToken,
		@JsonProperty("expires_in") int expiresIn,
		@JsonProperty("refresh_token") Optional<String> refreshToken,
		@JsonProperty("scope") String scope,
		@JsonProperty("token_type") String tokenType,
		@JsonProperty("id_token") String idToken
) {
}
