package com.talnonex.infra.logging;

import com.talnonex.utils.RequestUtils;

import io.javalin.http.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Linea de acceso de cada peticion, con su estado y lo que tardo. */
public final class RequestLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestLogger.class);

    private RequestLogger() {}

    /**
     * @param ms lo que tardo la peticion, o {@code null} si no se midio
     */
    public static void log(Context ctx, Float ms) {
        // Blank or missing fields print as "-", so every access line keeps six bracketed fields.
        String ip = RequestUtils.clientIp(ctx);
        // The time is truncated, not rounded: 12.9 ms logs as "12ms". A status of 0 or less prints
        // "-".
        LOGGER.info(
                "[{}] [{}] [{}] [{}] [{}] [{}]",
                orDash(ip),
                orDash(ctx.req().getMethod()),
                orDash(ctx.path()),
                orDash(ctx.queryString()),
                ctx.res().getStatus() > 0 ? ctx.res().getStatus() : "-",
                ms == null ? "-" : "%dms".formatted(ms.intValue()));
    }

    private static String orDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
