/*
 * Bridges YouTube Music session and playlist-editing endpoints to YouTubeMusicService. Each method
 * takes ids from the path and a request-specific DTO from the body. It then passes individual DTO
 * fields to the service rather than the DTO itself, except saveSession, which passes its whole
 * DTO. Path ids are null-checked before the body is read. Results go back through ResponseUtils,
 * and deleteSession, deletePlaylist and moveItem answer with an empty reply.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.YouTubeMusicService;
import com.talnonex.domain.dtos.AddPlaylistItemsDto;
import com.talnonex.domain.dtos.CreatePlaylistDto;
import com.talnonex.domain.dtos.DeletePlaylistDto;
import com.talnonex.domain.dtos.MovePlaylistItemDto;
import com.talnonex.domain.dtos.RemovePlaylistItemsDto;
import com.talnonex.domain.dtos.ReorderPlaylistItemDto;
import com.talnonex.domain.dtos.SaveYouTubeMusicSessionDto;
import com.talnonex.domain.dtos.UpdatePlaylistDto;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class YouTubeMusicHandler {
    private final YouTubeMusicService service;

    public YouTubeMusicHandler(YouTubeMusicService service) {
        this.service = service;
    }

    public void session(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.session());
    }

    public void saveSession(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.saveSession(RequestUtils.readBody(ctx, SaveYouTubeMusicSessionDto.class)));
    }

    public void deleteSession(Context ctx) {
        service.deleteSession();
        ResponseUtils.buildGetResponse(ctx);
    }

    public void addItems(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        var dto = RequestUtils.readBody(ctx, AddPlaylistItemsDto.class);
        // Only the videoIds list from the body is forwarded, and the service's result is returned
        // to the caller.
        ResponseUtils.buildGetResponse(ctx, service.addItems(id, dto.videoIds()));
    }

    public void removeItem(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        // Both parameters are read before either is checked, and id is reported first when both
        // are missing.
        var itemId = RequestUtils.readPathParameter(ctx, "itemId");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        if (itemId == null) {
            throw new InvalidRequestParameterException("itemId");
        }
        ResponseUtils.buildGetResponse(ctx, service.removeItem(id, itemId));
    }

    public void removeItems(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        var dto = RequestUtils.readBody(ctx, RemovePlaylistItemsDto.class);
        ResponseUtils.buildGetResponse(ctx, service.removeItems(id, dto.itemIds()));
    }

    public void reorderItem(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        var itemId = RequestUtils.readPathParameter(ctx, "itemId");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        if (itemId == null) {
            throw new InvalidRequestParameterException("itemId");
        }
        var dto = RequestUtils.readBody(ctx, ReorderPlaylistItemDto.class);
        // beforeItemId is forwarded without a null check, so the service decides what an absent
        // value means.
        ResponseUtils.buildGetResponse(ctx, service.reorderItem(id, itemId, dto.beforeItemId()));
    }

    public void createPlaylist(Context ctx) {
        var dto = RequestUtils.readBody(ctx, CreatePlaylistDto.class);
        // privacy is an enum converted with name(), so the service receives its constant name as a
        // string. A body without privacy throws here, before the service is called.
        ResponseUtils.buildGetResponse(ctx, service.createPlaylist(dto.title(), dto.description(), dto.privacy().name()));
    }

    public void updatePlaylist(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        var dto = RequestUtils.readBody(ctx, UpdatePlaylistDto.class);
        // Both the current and the new title and description are sent. The current values come
        // from the request body, as the client supplied them.
        ResponseUtils.buildGetResponse(ctx, service.updatePlaylist(id, dto.currentTitle(), dto.currentDescription(), dto.title(), dto.description()));
    }

    public void deletePlaylist(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        var dto = RequestUtils.readBody(ctx, DeletePlaylistDto.class);
        // The title and itemCount from the body are passed along with the id. This handler does
        // not compare them with the playlist itself.
        service.deletePlaylist(id, dto.title(), dto.itemCount());
        ResponseUtils.buildGetResponse(ctx);
    }

    public void moveItem(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        var itemId = RequestUtils.readPathParameter(ctx, "itemId");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        if (itemId == null) {
            throw new InvalidRequestParameterException("itemId");
        }
        var dto = RequestUtils.readBody(ctx, MovePlaylistItemDto.class);
        // targetPlaylistId comes from the body, while the source id and itemId come from the path.
        // The handler makes no check that the target differs from the source.
        service.moveItem(id, itemId, dto.targetPlaylistId());
        ResponseUtils.buildGetResponse(ctx);
    }
}
