/*
 * Details of a local song file, including its cuid and sha256 strings.
 */
package com.talnonex.domain.models;

public record LocalSongDetailsModel(String path, long size, long modified, String title, String artist, Integer duration, String cuid, String sha256) {
}
