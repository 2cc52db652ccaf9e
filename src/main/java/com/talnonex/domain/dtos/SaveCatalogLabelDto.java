/*
 * Checks a request to save a catalog label. The name is required, blank descriptions are dropped
 * and colors are checked only when given.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;
import com.talnonex.utils.PlaylistUtils;

public record SaveCatalogLabelDto(String name, String background, String color, String description) {

	public SaveCatalogLabelDto {
		// The name is made canonical here, so the catalog compares it as given.
		name = name != null ? PlaylistUtils.labelName(name) : null;
		// For example "  " becomes null and " Rock " becomes "Rock"; background and color are not
		// stripped.
		description = description == null || description.isBlank() ? null : description.strip();

		// A missing name stays null up to here and fails this check.
		CheckUtils.notBlank(name, "name");
		// The colors are optional, but a given one must be a six-digit hex color.
		if (background != null) CheckUtils.hexColor(background, "background");
		if (color != null) CheckUtils.hexColor(color, "color");
	}

}
