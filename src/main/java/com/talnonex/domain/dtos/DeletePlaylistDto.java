/*
 * Holds a playlist title, which is not trimmed but must not be blank, and a non-negative item
 * count.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record DeletePlaylistDto(String title, int itemCount) {

	public DeletePlaylistDto {
		CheckUtils.state(title != null && !title.isBlank(), "<title> no puede estar vacío");
		CheckUtils.state(itemCount >= 0, "<itemCount> no puede ser negativo");
	}

}
