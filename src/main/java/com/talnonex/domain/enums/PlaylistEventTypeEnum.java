/*
 * Jackson writes each playlist event constant as its lowercase id, so GONE becomes "gone" and BACK
 * becomes "back".
 */
package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

/** Tipos de cambio registrados en una playlist. */
public enum PlaylistEventTypeEnum {
    ADDED("added"),
    REMOVED("removed"),
    GONE("gone"),
    BACK("back");

    private final String id;

    PlaylistEventTypeEnum(final String id) {
        this.id = id;
    }

    @JsonValue
    public String id() {
        return this.id;
    }
}
