/*
 * The privacy levels a playlist can have, which Jackson writes as their lowercase ids through
 * id().
 */
package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PlaylistPrivacyEnum {

    PRIVATE("private"),
    UNLISTED("unlisted"),
    PUBLIC("public");

    private final String id;

    PlaylistPrivacyEnum(final String id) {
        this.id = id;
    }

    @JsonValue
    public String id() {
        return this.id;
    }
}
