/*
 * Request body with one video id, trimmed and then required to be 1 to 64 characters long.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record AddPlaylistItemDto(String videoId) {

	public AddPlaylistItemDto {
		videoId = videoId != null ? videoId.trim() : null;

		CheckUtils.lengthBetween(videoId, 1, 64, "videoId");
	}

}
