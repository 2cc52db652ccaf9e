package com.talnonex.app.handlers;

import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.enums.FailureTypeEnum;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;
import io.javalin.http.ExceptionHandler;
import io.javalin.http.Handler;
import io.javalin.router.EndpointNotFound;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Manejador de fallos de Javalin, usado como filtro y como manejador de excepciones. */
public class FailureHandler implements ExceptionHandler<Exception>, Handler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FailureHandler.class);
    private final FailureTypeEnum type;

    /** Crea el manejador de fallos. */
    public FailureHandler() {
        // The no-argument form uses APP_ERROR, which as a filter yields a generic
        // BusinessException.
        this(FailureTypeEnum.APP_ERROR);
    }

    /**
     * Crea el manejador de fallos para un tipo.
     *
     * @param type tipo de fallo a procesar
     */
    public FailureHandler(final FailureTypeEnum type) {
        this.type = type;
    }

    /** Maneja el error de un recurso. */
    @Override
    public void handle(@NotNull final Exception e, @NotNull final Context ctx) {
        // The ATTR_RESPONSE_WRITTEN attribute marks a response as already written. This only logs,
        // so that response is not overwritten.
        if (ctx.attribute(AppConstants.ATTR_RESPONSE_WRITTEN) != null) { // Response already written and failed
            LOGGER.error("Excepción capturada en el manejador de fallos, con la respuesta ya escrita", e);
            return;
        }
        // OPTIONS requests are returned untouched, leaving their response as other handlers set
        // it.
        if (Objects.equals(ctx.req().getMethod(), "OPTIONS")) {
            return;
        }
        // An unmatched route becomes a not-found response without logging a stack trace.
        if (e instanceof EndpointNotFound) { // Endpoint not found
            ResponseUtils.buildFailureResponse(ctx, new NotFoundException());
            return;
        }
        LOGGER.error("Excepción capturada en el manejador de fallos", e);
        ResponseUtils.buildFailureResponse(ctx, e);
    }

    /** Maneja el error de un filtro. */
    @Override
    public void handle(@NotNull final Context ctx) {
        if (ctx.attribute(AppConstants.ATTR_RESPONSE_WRITTEN) != null) { // Response already written
            LOGGER.debug("Manejador de fallos omitido, la respuesta ya estaba escrita: {}", type);
            return;
        }
        if (Objects.equals(ctx.req().getMethod(), "OPTIONS")) {
            return;
        }
        // Only NOT_FOUND_ERROR gives not found. Every other type gives a generic
        // BusinessException.
        if (type == FailureTypeEnum.NOT_FOUND_ERROR) {
            ResponseUtils.buildFailureResponse(ctx, new NotFoundException());
        } else {
            ResponseUtils.buildFailureResponse(ctx, new BusinessException());
        }
    }

}
