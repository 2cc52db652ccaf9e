/*
 * Serves audio and cover art for one track chosen by the id query parameter, which readId
 * validates before PlayerService is asked for content.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.PlayerService;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class PlayerHandler {
    private final PlayerService service;

    public PlayerHandler(PlayerService service) {
        this.service = service;
    }

    public void audio(Context ctx) {
        ResponseUtils.buildMediaResponse(ctx, service.audio(readId(ctx)));
    }

    public void cover(Context ctx) {
        // cover yields an Optional, and an empty one produces a no-content reply rather than an
        // error.
        service.cover(readId(ctx))
                .ifPresentOrElse(content -> ResponseUtils.buildCoverResponse(ctx, content),
                        () -> ResponseUtils.buildNoContentResponse(ctx));
    }

    private String readId(Context ctx) {
        String id = RequestUtils.readQueryParameter(ctx, "id");
        // Only ids with a youtube: or local: prefix pass: local:abc is accepted, while abc or an
        // absent id raises InvalidRequestParameterException for id.
        if (id == null || (!id.startsWith("youtube:") && !id.startsWith("local:"))) {
            throw new InvalidRequestParameterException("id");
        }
        return id;
    }
}
