package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Tipo de medio de un item de playlist.
 */
public enum PlaylistItemTypeEnum {
    SONG("song"),
    VIDEO("video");

    private final String id;

    PlaylistItemTypeEnum(final String id) {
        this.id = id;
    }

    /**
     * JSON holds "song" or "video", not the constant name.
     */
    @JsonValue
    public String id() {
        return this.id;
    }
}
