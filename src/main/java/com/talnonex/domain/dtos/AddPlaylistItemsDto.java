/*
 * Request body of 1 to 200 video ids, each trimmed, non-blank and at most 64 characters.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record AddPlaylistItemsDto(List<String> videoIds) {

	public AddPlaylistItemsDto {
		// Trimming runs before distinct, so a and ' a' merge and the count limits apply to unique
		// ids.
		videoIds = videoIds != null ? videoIds.stream().map(id -> id != null ? id.trim() : null).distinct().toList() : List.of();

		CheckUtils.state(videoIds.stream().allMatch(id -> id != null && !id.isBlank() && id.length() <= 64), "<videoIds> no puede contener ids vacíos ni de más de 64 caracteres");
		CheckUtils.state(!videoIds.isEmpty(), "<videoIds> debe contener 1 video o más");
		CheckUtils.state(videoIds.size() <= 200, "<videoIds> debe contener 200 videos o menos");
	}

}
