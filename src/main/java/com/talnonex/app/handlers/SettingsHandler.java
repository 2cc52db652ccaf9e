/*
 * Exposes application settings over HTTP: reading and saving them, testing an AI provider's API
 * key, reporting system information and clearing the cache. Each is delegated to SettingsService,
 * and the outcome is written through ResponseUtils.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.SettingsService;
import com.talnonex.domain.dtos.UpdateSettingsDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class SettingsHandler {
    private final SettingsService service;

    public SettingsHandler(SettingsService service) {
        this.service = service;
    }

    public void read(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.read());
    }

    public void save(Context ctx) {
        var dto = RequestUtils.readBody(ctx, UpdateSettingsDto.class);
        ResponseUtils.buildGetResponse(ctx, service.save(dto));
    }

    public void testApiKey(Context ctx) {
        // AiProviderEnum.from returns an Optional. An unrecognised provider name becomes
        // InvalidRequestParameterException for provider before the service is called.
        var provider = AiProviderEnum.from(RequestUtils.readPathParameter(ctx, "provider"))
                .orElseThrow(() -> new InvalidRequestParameterException("provider"));
        // testApiKey returns nothing here, so a test that does not throw ends in an empty reply.
        service.testApiKey(provider);
        ResponseUtils.buildGetResponse(ctx);
    }

    public void systemInfo(Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.systemInfo());
    }

    public void clearCache(Context ctx) {
        service.clearCache();
        ResponseUtils.buildGetResponse(ctx);
    }
}
