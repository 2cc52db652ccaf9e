/*
 * Request body naming two or more video ids, optionally with one of them singled out; the
 * constructor trims and dedupes the ids, then checks the group rules.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record AddDuplicateExceptionDto(List<String> videoIds, String videoId) {

	public AddDuplicateExceptionDto {
		videoIds = videoIds != null ? videoIds.stream().map(id -> id != null ? id.trim() : null).distinct().toList() : List.of();
		videoId = videoId == null || videoId.isBlank() ? null : videoId.trim();

		CheckUtils.state(videoIds.stream().allMatch(id -> id != null && !id.isBlank()), "<videoIds> no puede contener ids vacíos");
		CheckUtils.state(videoIds.size() >= 2, "<videoIds> debe contener 2 videos o más");
		CheckUtils.state(videoId == null || videoIds.contains(videoId), "<videoId> debe ser uno de <videoIds>");
		// A single pick needs a group of at least three: [a, b] with videoId a fails, while [a, b,
		// c] passes.
		CheckUtils.state(videoId == null || videoIds.size() >= 3, "<videoId> solo puede salir de un grupo de 3 videos o más");
	}

}
