/*
 * Checks a request to change tags on local files. Paths are stripped and deduplicated. The changes
 * must be non-empty, use only the allowed tag keys and carry non-null values. The map is then
 * copied, so the record does not share the caller's map.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record SaveLocalTagsDto(List<String> paths, Map<String, String> changes) {

	/** Tags a request may change; any other key, such as the song id, is rejected. */
	private static final Set<String> TAGS = Set.of("title", "artist", "album", "track", "date", "genre");

	public SaveLocalTagsDto {
		// Stripping comes before distinct, so " a.mp3" and "a.mp3" collapse into one path; null
		// paths are kept so the check below can report them.
		paths = paths != null ? paths.stream().map(path -> path != null ? path.strip() : null).distinct().toList() : List.of();
		changes = changes != null ? changes : Map.of();

		CheckUtils.state(paths.stream().allMatch(path -> path != null && !path.isBlank()), "<paths> no puede contener rutas vacías");
		CheckUtils.state(!paths.isEmpty(), "<paths> debe contener 1 ruta o más");
		CheckUtils.state(!changes.isEmpty(), "<changes> debe contener 1 tag o más");
		// An empty value removes the tag, so only null values are rejected.
		CheckUtils.state(changes.entrySet().stream().allMatch(change -> TAGS.contains(change.getKey()) && change.getValue() != null), "<changes> solo admite title, artist, album, track, date y genre con un valor");
		// The copy is taken only after every value has passed the non-null check.
		changes = Map.copyOf(changes);
	}

}
