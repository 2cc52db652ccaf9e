/*
 * States of a video download, written to JSON as "running", "done" or "failed" through id().
 */
package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

public enum VideoDownloadStateEnum {

    RUNNING("running"),
    DONE("done"),
    FAILED("failed");

    private final String id;

    VideoDownloadStateEnum(final String id) {
        this.id = id;
    }

    @JsonValue
    public String id() {
        return this.id;
    }
}
