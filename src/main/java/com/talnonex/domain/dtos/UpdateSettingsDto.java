/*
 * Checks a settings update, requiring that each folder given is an existing directory; the API
 * keys are not checked.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record UpdateSettingsDto(String anthropicApiKey, String openAiApiKey, String musicFolder, String videoFolder, String localMusicFolder) {

	public UpdateSettingsDto {
		// A null or blank value clears the setting, so only the folders given must exist.
		if (musicFolder != null && !musicFolder.isBlank()) CheckUtils.existingDirectory(musicFolder.strip(), "musicFolder");
		if (videoFolder != null && !videoFolder.isBlank()) CheckUtils.existingDirectory(videoFolder.strip(), "videoFolder");
		if (localMusicFolder != null && !localMusicFolder.isBlank()) CheckUtils.existingDirectory(localMusicFolder.strip(), "localMusicFolder");
	}

}
