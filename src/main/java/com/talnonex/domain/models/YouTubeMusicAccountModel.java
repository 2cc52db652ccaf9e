package com.talnonex.domain.models;

/**
 * Name and handle of the YouTube Music account; either may be null.
 */
public record YouTubeMusicAccountModel(String name, String handle) {
}
