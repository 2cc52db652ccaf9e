/*
 * Request body naming the destination playlist id, trimmed and required to be 1 to 64 characters
 * long.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record MovePlaylistItemDto(String targetPlaylistId) {

	public MovePlaylistItemDto {
		targetPlaylistId = targetPlaylistId != null ? targetPlaylistId.trim() : null;

		CheckUtils.lengthBetween(targetPlaylistId, 1, 64, "targetPlaylistId");
	}

}
