/*
 * Serves local-music routes using three services. LocalMusicService lists, searches, plays and
 * deletes songs and opens the source folder. LocalIdentityService assigns ids in the background
 * and reports progress. LocalTagService reads, previews and saves tags. Single-song routes name
 * the file through the required "path" query parameter. Previewing and saving tags take the same
 * SaveLocalTagsDto body, so a client can preview exactly what it will save.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.LocalIdentityService;
import com.talnonex.app.services.LocalMusicService;
import com.talnonex.app.services.LocalTagService;
import com.talnonex.domain.dtos.DeleteLocalSongsDto;
import com.talnonex.domain.dtos.SaveLocalTagsDto;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos de música local y preparación de tags. */
public class LocalMusicHandler {

    private final LocalMusicService service;
    private final LocalIdentityService identityService;
    private final LocalTagService tagService;

    public LocalMusicHandler(final LocalMusicService service, final LocalIdentityService identityService,
                             final LocalTagService tagService) {
        this.service = service;
        this.identityService = identityService;
        this.tagService = tagService;
    }

    /**
     * Shared by playSong and tags. A missing "path" query parameter raises
     * InvalidRequestParameterException naming "path".
     */
    private String readPath(final Context ctx) {
        final var path = RequestUtils.readQueryParameter(ctx, "path");
        if (path == null) {
            throw new InvalidRequestParameterException("path");
        }
        return path;
    }

    /** `GET /songs/local/songs`. */
    public void songs(final Context ctx) {
        // source() runs before the song list is built and its result is not used here.
        service.source();
        ResponseUtils.buildListResponse(ctx, service.songs(true));
    }

    /** `GET /songs/local/search`. */
    public void search(final Context ctx) {
        // The "q" parameter is passed as read and is not checked for null, unlike "path".
        ResponseUtils.buildListResponse(ctx, service.search(RequestUtils.readQueryParameter(ctx, "q")));
    }

    /** `POST /songs/local/open`. */
    public void open(final Context ctx) {
        service.openSource();
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /songs/local/songs/play`. */
    public void playSong(final Context ctx) {
        service.playSong(readPath(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `DELETE /songs/local/songs`. */
    public void deleteSongs(final Context ctx) {
        // Only the paths list from the body reaches the service.
        service.deleteSongs(RequestUtils.readBody(ctx, DeleteLocalSongsDto.class).paths());
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `GET /songs/local/ids`. */
    public void identityStatus(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, identityService.status());
    }

    /** `POST /songs/local/ids`. */
    public void assignIds(final Context ctx) {
        // Only starts the assignment. Progress is read through the GET route on the same path.
        identityService.start();
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `GET /songs/local/tags`. */
    public void tags(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, tagService.read(readPath(ctx)));
    }

    /** `POST /songs/local/tags/preview`. */
    public void previewTags(final Context ctx) {
        // Preview returns a list built from the same body that save would take.
        ResponseUtils.buildListResponse(
                ctx, tagService.preview(RequestUtils.readBody(ctx, SaveLocalTagsDto.class)));
    }

    /** `PUT /songs/local/tags`. */
    public void saveTags(final Context ctx) {
        ResponseUtils.buildGetResponse(
                ctx, tagService.save(RequestUtils.readBody(ctx, SaveLocalTagsDto.class)));
    }

}
