package com.talnonex.domain.models;

import com.talnonex.domain.enums.VideoDownloadStateEnum;

/**
 * One video download. finishedAt, file and error stay null while it runs; file is set when done
 * and error when failed.
 */
public record VideoDownloadModel(String id, String videoId, String title, String quality, VideoDownloadStateEnum state, long startedAt, Long finishedAt, String file, String error) {
}
