/*
 * Lists the secrets kept in the cloud and resolves a constant from its stored string id.
 */
package com.talnonex.domain.enums;

import java.util.Arrays;
import java.util.Optional;

public enum CloudSecretEnum {

    ANTHROPIC_API_KEY("anthropic_api_key"),
    OPENAI_API_KEY("openai_api_key"),
    YOUTUBE_MUSIC_SESSION("youtube_music_session");

    private final String id;

    CloudSecretEnum(final String id) {
        this.id = id;
    }

    /**
     * Scans the constants in declaration order and returns the first whose id equals the argument.
     * An unknown id gives an empty Optional, and so does null, because equals(null) is false.
     */
    public static Optional<CloudSecretEnum> find(final String id) {
        return Arrays.stream(values()).filter(secret -> secret.id.equals(id)).findFirst();
    }

    public String id() {
        return this.id;
    }
}
