/*
 * Maps playlist endpoints onto PlaylistService and wraps each service result with ResponseUtils as
 * a list, a single value, an image or an empty reply. Methods that work on one playlist read the
 * id path parameter and reject a null id with InvalidRequestParameterException before any service
 * call. Blank ids are rejected only by read.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.PlaylistService;
import com.talnonex.domain.dtos.AddPlaylistItemDto;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class PlaylistHandler {
    private final PlaylistService service;

    public PlaylistHandler(PlaylistService service) {
        this.service = service;
    }

    public void list(Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.summaries());
    }

    public void search(Context ctx) {
        // The q parameter is passed through unchecked, so the service receives null when the query
        // string omits it.
        ResponseUtils.buildListResponse(ctx, service.search(RequestUtils.readQueryParameter(ctx, "q")));
    }

    public void quota(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.quota());
    }

    public void read(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        // Only read also rejects blank ids. The other id checks in this class accept an empty or
        // whitespace-only id.
        if (id == null || id.isBlank()) {
            throw new InvalidRequestParameterException("id");
        }
        ResponseUtils.buildGetResponse(ctx, service.read(id));
    }

    public void cover(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        ResponseUtils.buildImageResponse(ctx, service.cover(id));
    }

    public void addItem(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }

        // The id is validated before the body is read, so a bad path fails before the body is
        // parsed.
        var dto = RequestUtils.readBody(ctx, AddPlaylistItemDto.class);
        // Only the videoId field of the body is forwarded, and the reply carries no payload.
        service.addItem(id, dto.videoId());
        ResponseUtils.buildGetResponse(ctx);
    }

    public void histories(Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.histories());
    }

    public void history(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        ResponseUtils.buildGetResponse(ctx, service.history(id));
    }

    public void refreshList(Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.refreshList());
    }

    public void refresh(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        ResponseUtils.buildGetResponse(ctx, service.refresh(id));
    }
}
