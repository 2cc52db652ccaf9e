package com.talnonex.domain.models;

/**
 * A file in the video folder. videoId is null when its name carries none.
 */
public record VideoFileModel(String name, long size, long modifiedAt, String videoId, boolean playable) {
}
