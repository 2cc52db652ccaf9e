package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OpenID userinfo body; only name, email and picture are kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GoogleUserInfoDto(
		@JsonProperty("name") String name,
		@JsonProperty("email") String email,
		@JsonProperty("picture") String picture
) {
}
