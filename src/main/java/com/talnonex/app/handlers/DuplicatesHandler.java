/*
 * Maps the duplicate-detection routes to DuplicatesService. A scan runs for all songs, for local
 * music, or for one id, and always with an AI provider chosen by query parameter. The exception
 * list of song pairs can be listed, added to from a body, and removed by two path ids.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.DuplicatesService;
import com.talnonex.domain.dtos.AddDuplicateExceptionDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos de detección de duplicados. */
public class DuplicatesHandler {

    private final DuplicatesService service;

    public DuplicatesHandler(final DuplicatesService service) {
        this.service = service;
    }

    /**
     * Resolves the provider name with AiProviderEnum.from. Any value for which it returns empty
     * becomes InvalidRequestParameterException naming "provider".
     */
    private AiProviderEnum provider(final String provider) {
        return AiProviderEnum.from(provider).orElseThrow(() -> new InvalidRequestParameterException("provider"));
    }

    /** `GET /ai/duplicates`. */
    public void status(final Context ctx) {
        final var provider = RequestUtils.readQueryParameter(ctx, "provider");
        // The provider is optional here: when it is absent, status receives null. When it is
        // present but unknown, the request is rejected.
        ResponseUtils.buildGetResponse(ctx, service.status(provider == null ? null : provider(provider)));
    }

    /** `POST /ai/duplicates`. */
    public void startAll(final Context ctx) {
        // "all" is sent through the same start method as the single-id route, standing in for a
        // specific id.
        service.start("all", provider(RequestUtils.readQueryParameter(ctx, "provider")));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /ai/duplicates/local`. */
    public void startLocalMusic(final Context ctx) {
        service.startLocalMusic(provider(RequestUtils.readQueryParameter(ctx, "provider")));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /ai/duplicates/{id}`. */
    public void start(final Context ctx) {
        // The id is checked before the provider is parsed, so a request missing both reports "id".
        final var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        service.start(id, provider(RequestUtils.readQueryParameter(ctx, "provider")));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `GET /ai/duplicates/exceptions`. */
    public void exceptions(final Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.exceptions());
    }

    /** `POST /ai/duplicates/exceptions`. */
    public void addException(final Context ctx) {
        service.addException(RequestUtils.readBody(ctx, AddDuplicateExceptionDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `DELETE /ai/duplicates/exceptions/{first}/{second}`. */
    public void removeException(final Context ctx) {
        // The two ids are checked in order, so a request missing both reports "first".
        final var first = RequestUtils.readPathParameter(ctx, "first");
        if (first == null) {
            throw new InvalidRequestParameterException("first");
        }
        final var second = RequestUtils.readPathParameter(ctx, "second");
        if (second == null) {
            throw new InvalidRequestParameterException("second");
        }
        service.removeException(first, second);
        ResponseUtils.buildGetResponse(ctx);
    }

}
