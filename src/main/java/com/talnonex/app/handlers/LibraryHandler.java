/*
 * Maps the /mirrors routes to LibraryService. The {collection} segment selects which library
 * collection is affected, and {id} selects an entry within it. Create and update take a
 * SaveLibraryDto body and return the service result. Delete, start and open-folder return an empty
 * reply after the service call.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.LibraryService;
import com.talnonex.domain.dtos.SaveLibraryDto;
import com.talnonex.domain.enums.LibraryCollectionEnum;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos de configuración de la biblioteca. */
public class LibraryHandler {

    private final LibraryService service;

    public LibraryHandler(final LibraryService service) {
        this.service = service;
    }

    /** `GET /mirrors/{collection}`. */
    public void collection(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.collection(readCollection(ctx)));
    }

    /** `POST /mirrors/{collection}`. */
    public void create(final Context ctx) {
        // Collection is resolved before the body is read, so an unknown collection is reported
        // without parsing the body.
        final var collection = readCollection(ctx);
        final var dto = RequestUtils.readBody(ctx, SaveLibraryDto.class);
        ResponseUtils.buildGetResponse(ctx, service.create(collection, dto));
    }

    /** `PUT /mirrors/{collection}/{id}`. */
    public void update(final Context ctx) {
        // Validation order is collection, then id, then body, and the first failure is the one
        // reported.
        final var collection = readCollection(ctx);
        final var id = readId(ctx);
        final var dto = RequestUtils.readBody(ctx, SaveLibraryDto.class);
        ResponseUtils.buildGetResponse(ctx, service.update(collection, id, dto));
    }

    /** `DELETE /mirrors/{collection}/{id}`. */
    public void delete(final Context ctx) {
        service.delete(readCollection(ctx), readId(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /mirrors/{collection}/{id}/update`. */
    public void sync(final Context ctx) {
        // The update route calls start().
        service.start(readCollection(ctx), readId(ctx));
        // The reply does not carry the started job's outcome.
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /mirrors/{collection}/{id}/open`. */
    public void open(final Context ctx) {
        service.openFolder(readCollection(ctx), readId(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    /**
     * LibraryCollectionEnum.fromPath maps the path segment to a collection. When it returns empty,
     * the request fails as an invalid "collection" parameter.
     */
    private LibraryCollectionEnum readCollection(final Context ctx) {
        return LibraryCollectionEnum.fromPath(RequestUtils.readPathParameter(ctx, "collection"))
                .orElseThrow(() -> new InvalidRequestParameterException("collection"));
    }

    /**
     * A missing id is rejected. A present id is passed on unparsed.
     */
    private String readId(final Context ctx) {
        final var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        return id;
    }

}
