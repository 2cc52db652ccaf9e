/*
 * Checks a playlist edit. The new title is stripped and must be 1 to 150 characters, and the
 * description must be at most 5000 characters; the current values are left unchanged.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

/**
 * currentTitle and currentDescription are the values the client last saw; they are compared with
 * YouTube's before writing the new title and description.
 */
public record UpdatePlaylistDto(String currentTitle, String currentDescription, String title, String description) {

	public UpdatePlaylistDto {
		title = title != null ? title.strip() : null;
		// A missing description becomes empty, which clears it.
		description = description != null ? description.strip() : "";

		// A blank title strips to "" and fails the lower bound.
		CheckUtils.lengthBetween(title, 1, 150, "title");
		CheckUtils.state(description.length() <= 5_000, "<description> no puede tener más de 5.000 caracteres");
	}

}
