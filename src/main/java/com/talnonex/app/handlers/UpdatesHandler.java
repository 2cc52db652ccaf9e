/*
 * Exposes update status, an update check and installation through UpdatesService. check returns
 * the service's result, while install answers with an empty reply.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.UpdatesService;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/**
 * No method reads request parameters or a body; each one only delegates.
 */
public class UpdatesHandler {
    private final UpdatesService service;

    public UpdatesHandler(UpdatesService service) {
        this.service = service;
    }

    public void status(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.status());
    }

    public void check(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.check());
    }

    public void install(Context ctx) {
        service.install();
        ResponseUtils.buildGetResponse(ctx);
    }
}
