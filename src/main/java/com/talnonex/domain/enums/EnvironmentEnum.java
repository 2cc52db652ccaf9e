/*
 * Picks the runtime environment once from the build flag and exposes that environment's id and
 * config file path.
 */
package com.talnonex.domain.enums;

import com.talnonex.infra.build.BuildData;

public enum EnvironmentEnum {
    PRODUCTION("production", "conf/app.production.conf"),
    DEVELOPMENT("development", "conf/app.development.conf");

    /**
     * Set when the class initializes, from BuildData.IS_PRODUCTION. The value stays fixed after
     * that, so get() returns the same constant on every call.
     */
    private static final EnvironmentEnum ENVIRONMENT = BuildData.IS_PRODUCTION ? PRODUCTION : DEVELOPMENT;
    private final String id;
    private final String file;

    EnvironmentEnum(final String id, final String file) {
        this.id = id;
        this.file = file;
    }

    public static EnvironmentEnum get() {
        return ENVIRONMENT;
    }

    public String id() {
        return this.id;
    }

    public String file() {
        return this.file;
    }
}
