package com.talnonex.utils;

import com.talnonex.infra.exceptions.InvalidRequestBodyException;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;

import io.javalin.http.Context;

/**
 * Reads the parts of a request that the handlers use, rejecting the missing ones.
 */
public final class RequestUtils {

    private RequestUtils() {
    }

    /**
     * A body that is not valid JSON for the type throws Jackson's exception, which the failure
     * handler turns into the invalid body response; a JSON null is rejected here.
     */
    public static <T> T readBody(Context ctx, Class<T> clazz) {
        T body = JsonUtils.mapper().readValue(ctx.body(), clazz);
        if (body == null) {
            throw new InvalidRequestBodyException();
        }
        return body;
    }

    public static String readPathParameter(Context ctx, String name) {
        String value = ctx.pathParamMap().get(name);
        if (value == null || value.isBlank()) {
            throw new InvalidRequestParameterException(name);
        }
        return value;
    }

    /**
     * Query parameters are optional: a missing or blank one is null.
     */
    public static String readQueryParameter(Context ctx, String name) {
        String value = ctx.queryParam(name);
        return value == null || value.isBlank() ? null : value;
    }

    public static String clientIp(Context ctx) {
        return ctx.ip();
    }
}
