/*
 * Routes sync endpoints to SyncService: reading status and details, starting a sync, running a
 * check, and opening the music folder, a playlist folder or a song. Service calls that return
 * nothing answer with an empty reply through ResponseUtils. Id-based methods validate their path
 * parameters first.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.SyncService;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class SyncHandler {
    private final SyncService service;

    public SyncHandler(SyncService service) {
        this.service = service;
    }

    public void status(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.status());
    }

    public void start(Context ctx) {
        service.start();
        ResponseUtils.buildGetResponse(ctx);
    }

    public void details(Context ctx) {
        // details, openPlaylist and showSong each repeat the same null check on id rather than
        // sharing a helper, so a change to id validation must be made in each of them.
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        ResponseUtils.buildGetResponse(ctx, service.details(id));
    }

    public void check(Context ctx) {
        service.check();
        ResponseUtils.buildGetResponse(ctx);
    }

    public void openPlaylist(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        service.openPlaylistFolder(id);
        ResponseUtils.buildGetResponse(ctx);
    }

    public void showSong(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        // Both id and videoId must be present. id is checked first, so a request missing both
        // reports id.
        var videoId = RequestUtils.readPathParameter(ctx, "videoId");
        if (videoId == null) {
            throw new InvalidRequestParameterException("videoId");
        }
        service.showSong(id, videoId);
        ResponseUtils.buildGetResponse(ctx);
    }

    public void open(Context ctx) {
        service.openMusicFolder();
        ResponseUtils.buildGetResponse(ctx);
    }
}
