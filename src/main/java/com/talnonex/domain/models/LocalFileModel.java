/*
 * Local file given by path, with its size and modified time.
 */
package com.talnonex.domain.models;

public record LocalFileModel(String path, long size, long modified) {
}
