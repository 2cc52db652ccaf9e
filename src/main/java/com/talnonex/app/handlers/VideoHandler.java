/*
 * Handles video endpoints through VideoService: analysing a URL, starting downloads, and listing,
 * streaming, deleting or revealing downloaded files. The file-based methods share readName, which
 * rejects a missing or blank name path parameter. show uses an id path parameter that is checked
 * only for null.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.VideoService;
import com.talnonex.domain.dtos.AnalyzeVideoDto;
import com.talnonex.domain.dtos.DownloadVideoDto;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class VideoHandler {
    private final VideoService service;

    public VideoHandler(VideoService service) {
        this.service = service;
    }

    public void status(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.status());
    }

    public void analyze(Context ctx) {
        var dto = RequestUtils.readBody(ctx, AnalyzeVideoDto.class);
        // Only the url field of the body reaches the service, whereas download passes the whole
        // DownloadVideoDto.
        ResponseUtils.buildGetResponse(ctx, service.analyze(dto.url()));
    }

    public void download(Context ctx) {
        var dto = RequestUtils.readBody(ctx, DownloadVideoDto.class);
        ResponseUtils.buildGetResponse(ctx, service.download(dto));
    }

    public void files(Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.files());
    }

    public void deleteFile(Context ctx) {
        service.deleteFile(readName(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    public void stream(Context ctx) {
        // stream goes through buildMediaResponse, the same response path PlayerHandler uses for
        // audio.
        ResponseUtils.buildMediaResponse(ctx, service.stream(readName(ctx)));
    }

    public void showFile(Context ctx) {
        service.showFile(readName(ctx));
        ResponseUtils.buildGetResponse(ctx);
    }

    public void show(Context ctx) {
        var id = RequestUtils.readPathParameter(ctx, "id");
        if (id == null) {
            throw new InvalidRequestParameterException("id");
        }
        service.show(id);
        ResponseUtils.buildGetResponse(ctx);
    }

    private String readName(Context ctx) {
        var name = RequestUtils.readPathParameter(ctx, "name");
        // A blank name such as "  " fails here, so the service is never asked for an empty or
        // whitespace-only file name.
        if (name == null || name.isBlank()) {
            throw new InvalidRequestParameterException("name");
        }
        return name;
    }
}
