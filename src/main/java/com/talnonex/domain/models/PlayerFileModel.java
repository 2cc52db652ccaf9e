package com.talnonex.domain.models;

import java.nio.file.Path;

/**
 * A file to stream with its content type and size in bytes.
 */
public record PlayerFileModel(Path path, String contentType, long size) {
}
