/*
 * Maps the label-suggestion routes to LabelSuggestionService. Status and start take the AI
 * provider as a query parameter. Apply and dismiss take the same review DTO from the body and
 * return an empty reply after the service call.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.LabelSuggestionService;
import com.talnonex.domain.dtos.ReviewLabelSuggestionsDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos de sugerencia de labels para canciones. */
public class LabelSuggestionHandler {

    private final LabelSuggestionService service;

    public LabelSuggestionHandler(final LabelSuggestionService service) {
        this.service = service;
    }

    /**
     * Any value for which AiProviderEnum.from returns empty is rejected as an invalid "provider"
     * parameter.
     */
    private AiProviderEnum provider(final String provider) {
        return AiProviderEnum.from(provider).orElseThrow(() -> new InvalidRequestParameterException("provider"));
    }

    /** `GET /ai/labels`. */
    public void status(final Context ctx) {
        final var provider = RequestUtils.readQueryParameter(ctx, "provider");
        // An absent provider passes null to status. A present but unknown one is rejected.
        ResponseUtils.buildGetResponse(ctx, service.status(provider == null ? null : provider(provider)));
    }

    /** `POST /ai/labels`. */
    public void start(final Context ctx) {
        // Unlike status, start passes the raw parameter to provider() without a null check.
        service.start(provider(RequestUtils.readQueryParameter(ctx, "provider")));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /ai/labels/apply`. */
    public void apply(final Context ctx) {
        service.apply(RequestUtils.readBody(ctx, ReviewLabelSuggestionsDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /ai/labels/dismiss`. */
    public void dismiss(final Context ctx) {
        service.dismiss(RequestUtils.readBody(ctx, ReviewLabelSuggestionsDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

}
