/*
 * Checks a bulk change to catalog songs. It takes 1 to 5000 distinct stripped song ids, label ids
 * to add and remove that are not blank, an optional rating and an optional liked flag.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record UpdateCatalogSongsDto(List<String> ids, List<String> addLabels, List<String> removeLabels, Integer rating, Boolean liked) {

	public UpdateCatalogSongsDto {
		// Ids are stripped before distinct, so " x" and "x" count once; null ids are kept so the
		// check below can catch them.
		ids = ids != null ? ids.stream().map(id -> id != null ? id.strip() : null).distinct().toList() : List.of();
		// Absent label lists become empty; a null rating or liked leaves that field unchanged.
		addLabels = addLabels != null ? addLabels.stream().distinct().toList() : List.of();
		// Label ids are not stripped, so " x" and "x" stay as two entries.
		removeLabels = removeLabels != null ? removeLabels.stream().distinct().toList() : List.of();

		CheckUtils.state(ids.stream().allMatch(id -> id != null && !id.isBlank()), "<ids> no puede contener ids vacíos");
		// The limit is checked after deduplication, so 5001 ids that contain one repeat still
		// pass.
		CheckUtils.state(!ids.isEmpty() && ids.size() <= 5_000, "<ids> debe contener de 1 a 5.000 canciones");
		CheckUtils.state(addLabels.stream().allMatch(id -> id != null && !id.isBlank()), "<addLabels> no puede contener ids vacíos");
		CheckUtils.state(removeLabels.stream().allMatch(id -> id != null && !id.isBlank()), "<removeLabels> no puede contener ids vacíos");
		// 0 clears the rating.
		CheckUtils.state(rating == null || rating >= 0 && rating <= 5, "<rating> debe ser de 0 a 5");
	}

}
