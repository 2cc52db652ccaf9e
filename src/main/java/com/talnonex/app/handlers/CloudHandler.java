/*
 * Exposes cloud sync routes on CloudService: status, linking this computer, setting the
 * passphrase, and starting a sync. Write routes parse the JSON body into its DTO, pass it to the
 * service, and build an empty reply only after the service returns.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.CloudService;
import com.talnonex.domain.dtos.LinkCloudDeviceDto;
import com.talnonex.domain.dtos.SetCloudPassphraseDto;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

/** Recursos de sincronizacion en la nube. */
public class CloudHandler {

    private final CloudService service;

    public CloudHandler(final CloudService service) {
        this.service = service;
    }

    /** `GET /cloud`. */
    public void status(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.status());
    }

    /** `POST /cloud/device`, enlaza este ordenador. */
    public void link(final Context ctx) {
        service.link(RequestUtils.readBody(ctx, LinkCloudDeviceDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /cloud/passphrase`, establece la contraseña. */
    public void passphrase(final Context ctx) {
        service.setPassphrase(RequestUtils.readBody(ctx, SetCloudPassphraseDto.class));
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /cloud/sync`, lanza la sincronizacion. */
    public void sync(final Context ctx) {
        // The reply does not carry the sync result, which is read back through the status route.
        service.synchronize();
        ResponseUtils.buildGetResponse(ctx);
    }

}
