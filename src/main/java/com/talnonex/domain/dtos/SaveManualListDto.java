/*
 * Checks a manual list: a stripped name of 1 to 100 characters and song ids that start with
 * youtube: or local:.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record SaveManualListDto(String name, List<String> songs) {

	public SaveManualListDto {
		name = name != null ? name.strip() : null;
		// Songs keep their order and repeats; an absent list becomes empty.
		songs = songs != null ? songs : List.of();

		CheckUtils.lengthBetween(name, 1, 100, "name");
		// This check must run before List.copyOf, so a null song is reported with this message.
		CheckUtils.state(songs.stream().allMatch(song -> song != null && (song.startsWith("youtube:") || song.startsWith("local:"))), "<songs> solo debe contener ids de canciones");
		songs = List.copyOf(songs);
	}

}
