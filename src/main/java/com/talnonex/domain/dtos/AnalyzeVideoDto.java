/*
 * Request body holding a trimmed URL that CheckUtils.youTubeUrl must accept.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record AnalyzeVideoDto(String url) {

	public AnalyzeVideoDto {
		url = url != null ? url.trim() : null;

		CheckUtils.youTubeUrl(url, "url");
	}

}
