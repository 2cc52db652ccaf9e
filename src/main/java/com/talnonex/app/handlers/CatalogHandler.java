/*
 * Maps the catalog HTTP routes to CatalogService: read, refresh, clean, bulk song update and
 * delete from JSON bodies, and label create, update and delete. Label routes take the label id
 * from the path. Routes with no result build the empty reply only after the service call returns,
 * so an exception from the service skips it.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.CatalogService;
import com.talnonex.domain.dtos.DeleteCatalogSongsDto;
import com.talnonex.domain.dtos.SaveCatalogLabelDto;
import com.talnonex.domain.dtos.UpdateCatalogSongsDto;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos del catalogo local indexado. */
public class CatalogHandler {

    private final CatalogService service;

    public CatalogHandler(final CatalogService service) {
        this.service = service;
    }

    /** `GET /playlists/catalog`, lee el catalogo indexado. */
    public void read(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.read());
    }

    /** `POST /playlists/catalog/refresh`, lanza la actualizacion. */
    public void refresh(final Context ctx) {
        // Refresh returns nothing, so the reply carries no data and only confirms the call
        // returned.
        service.refresh();
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /playlists/catalog/clean`. */
    public void clean(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.clean());
    }

    /** `PUT /playlists/catalog/songs`. */
    public void updateSongs(final Context ctx) {
        service.updateSongs(RequestUtils.readBody(ctx, UpdateCatalogSongsDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `DELETE /playlists/catalog/songs`. */
    public void deleteSongs(final Context ctx) {
        service.deleteSongs(RequestUtils.readBody(ctx, DeleteCatalogSongsDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /playlists/catalog/labels`, crea un label. */
    public void createLabel(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.createLabel(
                RequestUtils.readBody(ctx, SaveCatalogLabelDto.class)));
    }

    /** `PUT /playlists/catalog/labels/{id}`, actualiza un label del catalogo. */
    public void updateLabel(final Context ctx) {
        // Arguments are evaluated left to right, so a missing id fails before the body is parsed.
        ResponseUtils.buildGetResponse(ctx, service.updateLabel(
                readId(ctx), RequestUtils.readBody(ctx, SaveCatalogLabelDto.class)));
    }

    /** `DELETE /playlists/catalog/labels/{id}`, elimina un label. */
    public void deleteLabel(final Context ctx) {
        service.deleteLabel(readId(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    /**
     * A missing {id} raises InvalidRequestParameterException naming "id". A present id is passed
     * on as a string without further checks.
     */
    private String readId(final Context ctx) {
        final var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        return id;
    }

}
