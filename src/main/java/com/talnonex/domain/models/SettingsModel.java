package com.talnonex.domain.models;

/**
 * The user's settings; each value is null when not set.
 */
public record SettingsModel(String anthropicApiKey, String openAiApiKey, String musicFolder, String videoFolder, String localMusicFolder) {
}
