/*
 * Tells whether a duplicate was found locally or by AI, and Jackson writes each constant as its
 * id.
 */
package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

public enum DuplicateSourceEnum {

    LOCAL("local"), AI("ai");

    private final String id;

    DuplicateSourceEnum(final String id) {
        this.id = id;
    }

    @JsonValue
    public String id() {
        return this.id;
    }
}
