package com.talnonex.domain.models;

/**
 * The stored YouTube Music cookie header and when it was saved.
 */
public record YouTubeMusicSessionModel(String cookie, long savedAt) {
}
