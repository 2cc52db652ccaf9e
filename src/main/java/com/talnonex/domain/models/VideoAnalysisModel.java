package com.talnonex.domain.models;

import java.util.List;

/**
 * What yt-dlp reports about a video with the qualities it can be downloaded in. duration is in
 * seconds.
 */
public record VideoAnalysisModel(String videoId, String title, String channel, Integer duration, String thumbnail, List<VideoQualityModel> qualities) {
}
