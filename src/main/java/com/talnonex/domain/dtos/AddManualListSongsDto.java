/*
 * Request body of song ids for a manual list; duplicates are dropped without trimming.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record AddManualListSongsDto(List<String> songs) {

	public AddManualListSongsDto {
		songs = songs != null ? songs.stream().distinct().toList() : List.of();

		CheckUtils.state(!songs.isEmpty(), "<songs> debe contener 1 canción o más");
		// Each entry must be non-null and start with youtube: or local:, and the prefix match is
		// case-sensitive.
		CheckUtils.state(songs.stream().allMatch(song -> song != null && (song.startsWith("youtube:") || song.startsWith("local:"))), "<songs> solo debe contener ids de canciones");
	}

}
