/*
 * Serves the OAuth endpoints on top of AuthService. Login returns the authorization start URL. The
 * browser callback reads the code, state and error query parameters, validates them, and answers
 * in plain text because a browser tab shows the result, not the app. Session returns the user of
 * the validated session. Logout replies first and then calls the service.
 */
package com.talnonex.app.handlers;

import com.talnonex.app.services.AuthService;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.utils.RequestUtils;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Recursos OAuth usados por la app y por el navegador tras la autorización. */
public class AuthHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthHandler.class);
    private static final String CALLBACK_COMPLETED = "Inicio de sesión completado. Puedes volver a TalnoNex.";
    private static final String CALLBACK_CANCELLED = "Inicio de sesión cancelado. Puedes volver a TalnoNex.";
    private static final String CALLBACK_FAILED = "El inicio de sesión falló. Vuelve a TalnoNex e inténtalo de nuevo.";
    private final AuthService auth;

    public AuthHandler(final AuthService auth) {
        this.auth = auth;
    }

    /** `GET /auth/login`. */
    public void login(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, auth.startURL());
    }

    /** `GET /auth/callback`, respuesta en texto para la pestaña del navegador. */
    public void callback(final Context ctx) {
        final var code = RequestUtils.readQueryParameter(ctx, "code");
        final var state = RequestUtils.readQueryParameter(ctx, "state");
        final var error = RequestUtils.readQueryParameter(ctx, "error");
        try {
            // Any exception from validation is caught here so the browser tab always gets a
            // readable message. A BusinessException keeps its own status and anything else becomes
            // 500. The text depends only on whether an error parameter came in: with
            // ?error=access_denied the tab shows the cancelled message, with no error it shows the
            // failed one.
            auth.validateCallback(code, state, error);
            ResponseUtils.buildTextResponse(ctx, HttpStatus.OK, CALLBACK_COMPLETED);
        } catch (Exception e) {
            LOGGER.error("El callback del inicio de sesión de Google falló", e);
            final var status = e instanceof final BusinessException be ? be.status()
                    : HttpStatus.INTERNAL_SERVER_ERROR;
            ResponseUtils.buildTextResponse(ctx, status,
                    error != null ? CALLBACK_CANCELLED : CALLBACK_FAILED);
        }
    }

    /** `GET /auth/session`. */
    public void session(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, auth.validateSession().user());
    }

    /** `POST /auth/logout`. */
    public void logout(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx);
        auth.logout();
    }

}
