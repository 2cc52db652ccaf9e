/*
 * Normalizes and validates the ids of playlist entries to remove.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record RemovePlaylistItemsDto(List<String> itemIds) {

	public RemovePlaylistItemsDto {
		// Trimmed and deduplicated, so the same entry is never matched and removed twice.
		itemIds = itemIds != null ? itemIds.stream().map(id -> id != null ? id.trim() : null).distinct().toList() : List.of();

		CheckUtils.state(itemIds.stream().allMatch(id -> id != null && !id.isBlank()), "<itemIds> no puede contener ids vacíos");
		// A null list becomes empty and passes the first check, since allMatch is true on empty,
		// so it fails here.
		CheckUtils.state(!itemIds.isEmpty(), "<itemIds> debe contener 1 ítem o más");
	}

}
