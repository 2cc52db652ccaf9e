/*
 * Handles smart-list endpoints with two services: SmartListService for stored lists, previews and
 * create, update or delete, and SmartListDraftService for starting a draft with an AI provider and
 * reading its status. Path ids go through readId and provider names go through provider. Both
 * raise InvalidRequestParameterException before any service call.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.SmartListDraftService;
import com.talnonex.app.services.SmartListService;
import com.talnonex.domain.dtos.DraftSmartListDto;
import com.talnonex.domain.dtos.SaveSmartListDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class SmartListHandler {
    private final SmartListService service;
    /**
     * Drafting has its own service. draft only starts it and returns an empty reply, while
     * draftStatus reads its state.
     */
    private final SmartListDraftService draftService;

    public SmartListHandler(SmartListService service, SmartListDraftService draftService) {
        this.service = service;
        this.draftService = draftService;
    }

    public void list(Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.list());
    }

    public void read(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.read(readId(ctx)));
    }

    public void preview(Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.preview(RequestUtils.readBody(ctx, SaveSmartListDto.class)));
    }

    public void draftStatus(Context ctx) {
        var provider = RequestUtils.readQueryParameter(ctx, "provider");
        // The provider query parameter is optional here: when it is absent, status receives null,
        // but a name that is present and unknown is still rejected by provider.
        ResponseUtils.buildGetResponse(ctx, draftService.status(provider == null ? null : provider(provider)));
    }

    public void draft(Context ctx) {
        // Unlike draftStatus, draft requires a provider. Arguments are evaluated left to right, so
        // the provider is resolved before the body is read.
        draftService.start(provider(RequestUtils.readQueryParameter(ctx, "provider")),
                RequestUtils.readBody(ctx, DraftSmartListDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

    public void create(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.create(RequestUtils.readBody(ctx, SaveSmartListDto.class)));
    }

    public void update(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.update(readId(ctx), RequestUtils.readBody(ctx, SaveSmartListDto.class)));
    }

    public void delete(Context ctx) {
        service.delete(readId(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    private String readId(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        return id;
    }

    /**
     * Null is rejected explicitly before AiProviderEnum.from is called, so a missing name and an
     * unknown name report the same provider parameter error.
     */
    private AiProviderEnum provider(String id) {
        if (id == null) {
            throw new InvalidRequestParameterException("provider");
        }
        return AiProviderEnum.from(id)
                .orElseThrow(() -> new InvalidRequestParameterException("provider"));
    }
}
