/*
 * Manifest entry: file path, song id, folder, title, artist and duration.
 */
package com.talnonex.domain.models;

public record LibraryManifestFileModel(String path, String id, String folder, String title, String artist, Integer duration) {
}
