/*
 * Token set in which isExpired reports true once now plus a margin, thirty seconds by default,
 * reaches expiresAt; JsonIgnore keeps both checks out of JSON.
 */
package com.talnonex.domain.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.time.Instant;

public record CurrentTokenModel(String sub, String accessToken, String refreshToken, Instant expiresAt) {

	@JsonIgnore
	public boolean isExpired() {
		return isExpired(Duration.ofSeconds(30));
	}

	@JsonIgnore
	public boolean isExpired(Duration margin) {
		return !Instant.now().plus(margin).isBefore(expiresAt);
	}
}
