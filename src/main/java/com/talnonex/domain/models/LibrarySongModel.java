/*
 * Song file for a video, with its size and modified time.
 */
package com.talnonex.domain.models;

public record LibrarySongModel(String videoId, String file, long size, long modified) {
}
