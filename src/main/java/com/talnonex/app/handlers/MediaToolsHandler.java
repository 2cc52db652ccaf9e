/*
 * Lists the media tools through MediaToolsService and starts their update, which returns an empty
 * reply once the service call returns.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.MediaToolsService;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos de herramientas multimedia. */
public class MediaToolsHandler {

    private final MediaToolsService service;

    public MediaToolsHandler(final MediaToolsService service) {
        this.service = service;
    }

    /** `GET /settings/media-tools`. */
    public void list(final Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.list());
    }

    /** `POST /settings/media-tools/update`. */
    public void update(final Context ctx) {
        // The update result is not returned, so clients re-read the list to see changes.
        service.update();
        ResponseUtils.buildGetResponse(ctx);
    }

}
