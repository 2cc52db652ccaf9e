/*
 * Maps the manual-list routes to ManualListService. List, read, create and update return service
 * results. Adding songs returns the result of the add. Delete replies empty after the service
 * call. Routes with {id} validate it before reading any body.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.ManualListService;
import com.talnonex.domain.dtos.AddManualListSongsDto;
import com.talnonex.domain.dtos.SaveManualListDto;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos de listas manuales. */
public class ManualListHandler {

    private final ManualListService service;

    public ManualListHandler(final ManualListService service) {
        this.service = service;
    }

    /** `GET /playlists/manual-lists`. */
    public void list(final Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.list());
    }

    /** `GET /playlists/manual-lists/{id}`. */
    public void read(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.read(readId(ctx)));
    }

    /** `POST /playlists/manual-lists`. */
    public void create(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.create(RequestUtils.readBody(ctx, SaveManualListDto.class)));
    }

    /** `PUT /playlists/manual-lists/{id}`. */
    public void update(final Context ctx) {
        // readId runs before the body is read, so a missing id fails before body parsing.
        ResponseUtils.buildGetResponse(ctx, service.update(readId(ctx), RequestUtils.readBody(ctx, SaveManualListDto.class)));
    }

    /** `POST /playlists/manual-lists/{id}/songs`. */
    public void addSongs(final Context ctx) {
        // Unlike other write routes, adding songs returns the service result in the reply.
        ResponseUtils.buildGetResponse(ctx, service.addSongs(readId(ctx), RequestUtils.readBody(ctx, AddManualListSongsDto.class)));
    }

    /** `DELETE /playlists/manual-lists/{id}`. */
    public void delete(final Context ctx) {
        service.delete(readId(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    /**
     * A missing {id} raises InvalidRequestParameterException naming "id". A present id is passed
     * on as a string.
     */
    private String readId(final Context ctx) {
        final var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        return id;
    }

}
