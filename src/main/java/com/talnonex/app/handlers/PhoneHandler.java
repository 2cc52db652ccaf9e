/*
 * Javalin request handlers for paired phones. Each method reads path parameters or a request body
 * from the Context, passes them to PhoneService, and writes the result or an empty reply through
 * ResponseUtils. A missing path parameter becomes an InvalidRequestParameterException before the
 * service is called.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.PhoneService;
import com.talnonex.domain.dtos.PairPhoneDto;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;

public class PhoneHandler {
    private final PhoneService service;

    public PhoneHandler(PhoneService service) {
        this.service = service;
    }

    public void list(Context ctx) {
        ResponseUtils.buildListResponse(ctx, service.list());
    }

    public void pair(Context ctx) {
        // The name path parameter is checked before the body is read, so a request without a name
        // fails without parsing the body.
        var name = readParameter(ctx, "name");
        var dto = RequestUtils.readBody(ctx, PairPhoneDto.class);
        service.pair(name, dto);
        ResponseUtils.buildGetResponse(ctx);
    }

    public void forget(Context ctx) {
        service.forget(readParameter(ctx, "id"));
        ResponseUtils.buildGetResponse(ctx);
    }

    private String readParameter(Context ctx, String name) {
        var value = RequestUtils.readPathParameter(ctx, name);
        if (value == null) {
            throw new InvalidRequestParameterException(name);
        }
        return value;
    }
}
