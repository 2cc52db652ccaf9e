/*
 * Request body with a YouTube URL and a trimmed quality choice.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record DownloadVideoDto(String url, String quality) {

	public DownloadVideoDto {
		url = url != null ? url.trim() : null;
		quality = quality != null ? quality.trim() : null;

		CheckUtils.youTubeUrl(url, "url");
		// Matches audio or 3 to 4 digits: 720 and 1080 pass, while 60 and 12345 fail.
		CheckUtils.state(quality != null && quality.matches("audio|\\d{3,4}"), "<quality> debe ser audio o una altura como 1080");
	}

}
