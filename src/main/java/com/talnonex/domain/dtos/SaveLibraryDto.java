/*
 * Strips a library's name and path, then checks that the name is not blank and the path is an
 * existing directory.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record SaveLibraryDto(String name, String path) {

	public SaveLibraryDto {
		name = name != null ? name.strip() : null;
		path = path != null ? path.strip() : null;

		CheckUtils.notBlank(name, "name");
		// The stripped path is checked, so " /music " is looked up as "/music".
		CheckUtils.existingDirectory(path, "path");
	}

}
