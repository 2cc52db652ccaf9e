/*
 * Request body of 1 to 200 file paths, each stripped, non-blank and up to 20,000 characters.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record DeleteLocalSongsDto(List<String> paths) {

	public DeleteLocalSongsDto {
		// strip also removes Unicode whitespace, and distinct runs afterwards, so paths that
		// differ only by padding count once.
		paths = paths != null ? paths.stream().map(path -> path != null ? path.strip() : null).distinct().toList() : List.of();

		CheckUtils.state(paths.stream().allMatch(path -> path != null && !path.isBlank() && path.length() <= 20_000), "<paths> no puede contener rutas vacías ni de más de 20.000 caracteres");
		CheckUtils.state(!paths.isEmpty(), "<paths> debe contener 1 ruta o más");
		CheckUtils.state(paths.size() <= 200, "<paths> debe contener 200 rutas o menos");
	}

}
