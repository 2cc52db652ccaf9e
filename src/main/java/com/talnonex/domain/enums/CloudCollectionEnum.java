/*
 * Names the cloud collections, each mapped to the string id that id() returns.
 */
package com.talnonex.domain.enums;

public enum CloudCollectionEnum {

    SONGS("songs"),
    LABELS("labels"),
    LISTS("lists"),
    SECRETS("secrets");

    private final String id;

    CloudCollectionEnum(final String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }
}
