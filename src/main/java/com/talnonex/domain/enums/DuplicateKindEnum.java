/*
 * Kinds of duplicate match, which Jackson writes as their string ids and from() parses back.
 */
package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Optional;

public enum DuplicateKindEnum {
    SAME_VIDEO("same_video"),
    REUPLOAD("reupload"),
    VERSION("version"),
    COVER("cover");

    private final String id;

    DuplicateKindEnum(final String id) {
        this.id = id;
    }

    /**
     * Matches the id exactly. For example, "cover" gives COVER, while "Cover" or null gives an
     * empty Optional.
     */
    public static Optional<DuplicateKindEnum> from(final String id) {
        return Arrays.stream(values()).filter(kind -> kind.id.equals(id)).findFirst();
    }

    /**
     * Jackson serializes each constant as this id instead of the constant name.
     */
    @JsonValue
    public String id() {
        return this.id;
    }
}
