package com.talnonex.domain.models;

import java.util.List;

/**
 * The configured video folder with the downloads, newest first.
 */
public record VideoStatusModel(String videoFolder, List<VideoDownloadModel> downloads) {
}
