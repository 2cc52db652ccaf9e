package com.talnonex.domain.models;

/**
 * File on a mirror target, by path, with its size as a long.
 */
public record MirrorFileModel(String path, long size) {
}
