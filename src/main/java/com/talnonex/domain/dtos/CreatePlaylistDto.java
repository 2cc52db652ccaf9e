/*
 * Request body for a new playlist: a stripped title of 1 to 150 characters, with the description
 * defaulting to empty and the privacy to PRIVATE.
 */
package com.talnonex.domain.dtos;

import com.talnonex.domain.enums.PlaylistPrivacyEnum;
import com.talnonex.utils.CheckUtils;

public record CreatePlaylistDto(String title, String description, PlaylistPrivacyEnum privacy) {

	public CreatePlaylistDto {
		title = title != null ? title.strip() : null;
		description = description != null ? description.strip() : "";
		privacy = privacy != null ? privacy : PlaylistPrivacyEnum.PRIVATE;

		CheckUtils.lengthBetween(title, 1, 150, "title");
		// The limit is checked after strip, so padding around the text does not count toward
		// 5,000.
		CheckUtils.state(description.length() <= 5_000, "<description> no puede tener más de 5.000 caracteres");
	}

}
