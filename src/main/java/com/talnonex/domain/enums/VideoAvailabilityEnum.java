/*
 * The availability states of a video, which Jackson serializes as their ids through id().
 */
package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

public enum VideoAvailabilityEnum {

    AVAILABLE("available"),
    DELETED("deleted"),
    PRIVATE("private"),
    UNLISTED("unlisted"),
    /**
     * The ids with two words use hyphens ("age-restricted", "not-embeddable") rather than
     * underscores.
     */
    AGE_RESTRICTED("age-restricted"),
    NOT_EMBEDDABLE("not-embeddable");

    private final String id;

    VideoAvailabilityEnum(final String id) {
        this.id = id;
    }

    @JsonValue
    public String id() {
        return this.id;
    }
}
