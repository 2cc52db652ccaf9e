/*
 * Maps each application error to a numeric code and to the HTTP status sent with it. Codes are
 * grouped by hundreds: 1000 generic, 1100 request input, 1200 resources, 1300 storage, 1400 JSON
 * and external responses, 1500 network, 1600 Google and YouTube, 1700 unavailable features, 1800
 * AI, 1900 updates, 2000 cloud and 2100 catalog rules. Several entries share a status, so only the
 * numeric code identifies the error.
 */
package com.talnonex.domain.enums;

import io.javalin.http.HttpStatus;

public enum ErrorCodeEnum {
    GENERIC_ERROR(1000, HttpStatus.INTERNAL_SERVER_ERROR),

    /**
     * A bad request body answers 422, while a bad request parameter answers 400.
     */
    INVALID_REQUEST_BODY(1100, HttpStatus.UNPROCESSABLE_CONTENT),
    INVALID_REQUEST_PARAMETER(1101, HttpStatus.BAD_REQUEST),

    RESOURCE_NOT_FOUND(1200, HttpStatus.NOT_FOUND),
    /**
     * Numbers within a group are not consecutive (1200 jumps to 1202). Give each new entry a code
     * that no other entry uses.
     */
    RESOURCE_UPDATE_CONFLICT(1202, HttpStatus.CONFLICT),
    RESOURCE_RATE_LIMITED(1203, HttpStatus.TOO_MANY_REQUESTS),

    /**
     * Failures of dependencies, such as storage, external responses, network, AI and cloud, answer
     * 424 Failed Dependency.
     */
    STORAGE_ERROR(1300, HttpStatus.FAILED_DEPENDENCY),

    JSON_ERROR(1400, HttpStatus.BAD_REQUEST),
    EXTERNAL_RESPONSE_ERROR(1401, HttpStatus.FAILED_DEPENDENCY),

    NETWORK_ERROR(1500, HttpStatus.FAILED_DEPENDENCY),

    // Google y YouTube.
    GOOGLE_AUTH_ERROR(1600, HttpStatus.UNAUTHORIZED),
    GOOGLE_API_ERROR(1601, HttpStatus.FAILED_DEPENDENCY),
    /**
     * Failures of a session or of authentication in this group answer 401, and a forbidden API
     * call answers 403.
     */
    GOOGLE_SESSION_NOT_FOUND(1602, HttpStatus.UNAUTHORIZED),
    GOOGLE_SESSION_EXPIRED(1603, HttpStatus.UNAUTHORIZED),
    GOOGLE_API_FORBIDDEN(1604, HttpStatus.FORBIDDEN),
    PLAYLIST_MOVE_INCOMPLETE(1605, HttpStatus.FAILED_DEPENDENCY),
    YOUTUBE_MUSIC_UNAVAILABLE(1606, HttpStatus.CONFLICT),
    YOUTUBE_MUSIC_SESSION_REJECTED(1607, HttpStatus.UNAUTHORIZED),

    /**
     * The unavailable-feature codes answer 409 Conflict, which keeps them apart from the 424
     * dependency failures.
     */
    SYNC_UNAVAILABLE(1700, HttpStatus.CONFLICT),
    LIBRARY_UNAVAILABLE(1701, HttpStatus.CONFLICT),
    VIDEO_UNAVAILABLE(1702, HttpStatus.CONFLICT),
    LOCAL_MUSIC_UNAVAILABLE(1703, HttpStatus.CONFLICT),
    PHONE_UNAVAILABLE(1704, HttpStatus.CONFLICT),
    PHONE_PAIRING_REJECTED(1705, HttpStatus.FORBIDDEN),
    PHONE_API_ERROR(1706, HttpStatus.FAILED_DEPENDENCY),

    AI_ERROR(1800, HttpStatus.FAILED_DEPENDENCY),
    AI_UNAVAILABLE(1801, HttpStatus.CONFLICT),

    UPDATE_UNAVAILABLE(1900, HttpStatus.CONFLICT),

    CLOUD_ERROR(2000, HttpStatus.FAILED_DEPENDENCY),
    CLOUD_UNAVAILABLE(2001, HttpStatus.CONFLICT),
    CLOUD_ACCESS_DENIED(2002, HttpStatus.UNAUTHORIZED),
    CLOUD_PASSPHRASE_REJECTED(2003, HttpStatus.FORBIDDEN),

    LABEL_IN_USE(2100, HttpStatus.CONFLICT),
    CATALOG_SONG_AVAILABLE(2101, HttpStatus.CONFLICT);

    private final int code;
    private final HttpStatus status;

    ErrorCodeEnum(final int code, final HttpStatus status) {
        this.code = code;
        this.status = status;
    }

    public int code() {
        return this.code;
    }

    public HttpStatus status() {
        return this.status;
    }
}
