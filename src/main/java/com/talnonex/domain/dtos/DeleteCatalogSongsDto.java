/*
 * Request body of 1 to 5,000 catalog song ids, each stripped, deduplicated and non-blank.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record DeleteCatalogSongsDto(List<String> ids) {

	public DeleteCatalogSongsDto {
		ids = ids != null ? ids.stream().map(id -> id != null ? id.strip() : null).distinct().toList() : List.of();

		CheckUtils.state(ids.stream().allMatch(id -> id != null && !id.isBlank()), "<ids> no puede contener ids vacíos");
		// The count is taken after dedupe: 5,001 ids with one repeat give 5,000 and pass.
		CheckUtils.state(!ids.isEmpty() && ids.size() <= 5_000, "<ids> debe contener de 1 a 5.000 canciones");
	}

}
