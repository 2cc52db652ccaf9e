/*
 * Key pairing a song id with a label name; both must be non-blank and neither is trimmed.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record LabelSuggestionKeyDto(String songId, String name) {

	public LabelSuggestionKeyDto {
		CheckUtils.notBlank(songId, "songId");
		CheckUtils.notBlank(name, "name");
	}

}
