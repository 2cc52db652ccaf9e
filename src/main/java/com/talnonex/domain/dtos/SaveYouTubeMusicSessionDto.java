/*
 * Strips the session cookie and requires that it is not blank.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

/**
 * cookie is the Cookie header of a signed-in YouTube Music browser session.
 */
public record SaveYouTubeMusicSessionDto(String cookie) {

	public SaveYouTubeMusicSessionDto {
		cookie = cookie != null ? cookie.strip() : null;

		CheckUtils.notBlank(cookie, "cookie");
	}

}
