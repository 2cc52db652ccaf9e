/*
 * Wraps Google's OAuth 2.0 token and revoke endpoints and the OpenID userinfo endpoint with
 * blocking OkHttp calls. Each public method builds a form or bearer request, runs it on the shared
 * HttpUtils client inside try-with-resources, and passes the response to a private check method.
 * That check method reads the body, turns unexpected status codes into exceptions and decodes the
 * JSON into a DTO. The two token flows take the subject from the id_token JWT, require the
 * configured scopes, and turn expires_in into an absolute Instant. The only state is the injected
 * config, so calls need no ordering beyond having a code or refresh token to send.
 */
package com.talnonex.app.services.external;

import com.auth0.jwt.JWT;
import com.talnonex.domain.dtos.GoogleAccessTokenDto;
import com.talnonex.domain.dtos.GoogleErrorDto;
import com.talnonex.domain.dtos.GoogleExchangeTokenDto;
import com.talnonex.domain.dtos.GoogleUserInfoDto;
import com.talnonex.domain.models.CurrentTokenModel;
import com.talnonex.domain.models.CurrentUserModel;
import com.talnonex.infra.configurations.GoogleConfig;
import com.talnonex.infra.exceptions.ExternalResponseException;
import com.talnonex.infra.exceptions.GoogleApiException;
import com.talnonex.infra.exceptions.GoogleAuthException;
import com.talnonex.infra.exceptions.GoogleSessionExpiredException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.HttpUtils;
import com.talnonex.utils.JsonUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleService.class);
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String OPEN_ID_URL = "https://openidconnect.googleapis.com/v1/userinfo";
    private static final String REVOKE_URL = "https://oauth2.googleapis.com/revoke";
    private static final String INVALID_GRANT = "invalid_grant";

    private static final Map<String, String> SCOPE_SHORT_NAMES = Map.of(
            "https://www.googleapis.com/auth/userinfo.email", "email",
            "https://www.googleapis.com/auth/userinfo.profile", "profile"
    );

    private final GoogleConfig config;

    public GoogleService(GoogleConfig config) {
        this.config = config;
    }

    /**
     * Authorization-code grant with a PKCE verifier; redirectUrl has to match the one used in the
     * authorization request, and the result must carry a refresh token or GoogleAuthException is
     * thrown.
     */
    public CurrentTokenModel exchangeCode(String code, String redirectUrl, String codeVerifier) {
        LOGGER.info("Intercambiando el código de autorización por el refresh token...");
        long start = System.currentTimeMillis();

        var body = new FormBody.Builder()
                .add("code", code)
                .add("client_id", config.clientId())
                .add("client_secret", config.clientSecret())
                .add("redirect_uri", redirectUrl)
                .add("code_verifier", codeVerifier)
                .add("grant_type", "authorization_code")
                .build();

        var request = new Request.Builder()
                .url(TOKEN_URL)
                .post(body)
                .build();

        // The response is closed when the block ends, so the check method has to read the body
        // inside this block.
        try (var response = HttpUtils.client().newCall(request).execute()) {
            var currentToken = checkExchangeCodeResponse(response);
            LOGGER.info("Refresh token de Google obtenido {}", AppUtils.elapsedTime(start));
            return currentToken;
        } catch (IOException ex) {
            LOGGER.error("No se pudo obtener el refresh token de Google {}", AppUtils.elapsedTime(start), ex);
            throw new GoogleApiException("No se pudo obtener el refresh token de Google", ex);
        }
    }

    public CurrentUserModel getUserInfo(String accessToken) {
        LOGGER.info("Obteniendo de Google la información del usuario actual...");
        long start = System.currentTimeMillis();

        var request = new Request.Builder()
                .url(OPEN_ID_URL)
                .addHeader("Authorization", "Bearer %s".formatted(accessToken))
                .get()
                .build();

        try (var response = HttpUtils.client().newCall(request).execute()) {
            var currentUser = checkUserInfoResponse(response);
            LOGGER.info("Información del usuario actual obtenida de Google {}", AppUtils.elapsedTime(start));
            return currentUser;
        } catch (IOException ex) {
            LOGGER.error("No se pudo obtener de Google la información del usuario actual {}", AppUtils.elapsedTime(start), ex);
            throw new GoogleApiException("No se pudo obtener de Google la información del usuario actual", ex);
        }
    }

    /**
     * Refresh-token grant. The token response carries no refresh token, so the one passed in is
     * copied into the returned model. A revoked or expired refresh token surfaces as
     * GoogleSessionExpiredException rather than GoogleApiException.
     */
    public CurrentTokenModel getAccessToken(String refreshToken) {
        LOGGER.info("Obteniendo un access token nuevo a partir del refresh token de Google...");
        long start = System.currentTimeMillis();

        var body = new FormBody.Builder()
                .add("client_id", config.clientId())
                .add("client_secret", config.clientSecret())
                .add("refresh_token", refreshToken)
                .add("grant_type", "refresh_token")
                .build();

        var request = new Request.Builder()
                .url(TOKEN_URL)
                .post(body)
                .build();

        try (var response = HttpUtils.client().newCall(request).execute()) {
            var currentToken = checkAccessTokenResponse(refreshToken, response);
            LOGGER.info("Access token de Google obtenido {}", AppUtils.elapsedTime(start));
            return currentToken;
        } catch (IOException ex) {
            LOGGER.error("No se pudo obtener el access token de Google {}", AppUtils.elapsedTime(start), ex);
            throw new GoogleApiException("No se pudo obtener el access token de Google", ex);
        }
    }

    /**
     * Revokes an access or refresh token. Any status other than 200 throws with the response text.
     * That GoogleApiException is unchecked, so it passes through the IOException handler
     * unchanged.
     */
    public void revoke(String token) {
        LOGGER.info("Revocando el token de Google...");
        long start = System.currentTimeMillis();

        var body = new FormBody.Builder()
                .add("token", token)
                .build();

        var request = new Request.Builder()
                .url(REVOKE_URL)
                .post(body)
                .build();

        try (var response = HttpUtils.client().newCall(request).execute()) {
            // The body is only read here on failure, to use as the exception message.
            if (response.code() != 200) {
                throw new GoogleApiException(response.body().string());
            }
            LOGGER.info("Token de Google revocado {}", AppUtils.elapsedTime(start));
        } catch (IOException ex) {
            LOGGER.error("No se pudo revocar el token de Google {}", AppUtils.elapsedTime(start), ex);
            throw new GoogleApiException("No se pudo revocar el token de Google", ex);
        }
    }

    private CurrentTokenModel checkExchangeCodeResponse(Response response) throws IOException {
        // The body is read once, before the status check, because the same text serves as the
        // error message or as the JSON to decode.
        var body = response.body().string();
        if (response.code() != 200) {
            throw new GoogleApiException(body);
        }
        var dto = JsonUtils.decode(body, GoogleExchangeTokenDto.class);
        // Only the subject claim is used; it becomes the user identifier in CurrentTokenModel.
        var decodedJWT = JWT.decode(dto.idToken());
        validateScopes(dto.scope());
        // An absent refresh token and a blank one are treated alike, as a failed login.
        var refreshToken = dto.refreshToken()
                .filter(token -> !token.isBlank())
                .orElseThrow(() -> new GoogleAuthException("Google no devolvió ningún refresh token"));
        return new CurrentTokenModel(decodedJWT.getSubject(), dto.accessToken(), refreshToken, expiresAt(dto.expiresIn()));
    }

    private CurrentUserModel checkUserInfoResponse(Response response) throws IOException {
        var body = response.body().string();
        if (response.code() != 200) {
            throw new GoogleApiException(body);
        }
        var dto = JsonUtils.decode(body, GoogleUserInfoDto.class);
        return new CurrentUserModel(dto.name(), dto.email(), dto.picture());
    }

    private CurrentTokenModel checkAccessTokenResponse(String refreshToken, Response response) throws IOException {
        var body = response.body().string();
        // This check runs before the generic status check, so an invalid_grant 400 is reported as
        // an expired session and not as an API error.
        if (isInvalidGrant(response, body)) {
            throw new GoogleSessionExpiredException("el refresh token fue revocado o caducó");
        }
        if (response.code() != 200) {
            throw new GoogleApiException(body);
        }
        var dto = JsonUtils.decode(body, GoogleAccessTokenDto.class);
        var decodedJWT = JWT.decode(dto.idToken());
        validateScopes(dto.scope());
        return new CurrentTokenModel(decodedJWT.getSubject(), dto.accessToken(), refreshToken, expiresAt(dto.expiresIn()));
    }

    /**
     * True only for a 400 whose JSON error field equals "invalid_grant". A body that cannot be
     * decoded yields false, leaving the caller to throw GoogleApiException.
     */
    private boolean isInvalidGrant(Response response, String body) {
        if (response.code() != 400) {
            return false;
        }
        try {
            return INVALID_GRANT.equals(JsonUtils.decode(body, GoogleErrorDto.class).error());
        } catch (ExternalResponseException ex) {
            return false;
        }
    }

    /**
     * Splits the space-separated scope string, normalises each entry through SCOPE_SHORT_NAMES and
     * requires every configured scope to be present. For example, a grant of "openid email" fails
     * if config asks for openid, email and profile.
     */
    private void validateScopes(String authorizedScopes) {
        var granted = Arrays.stream(authorizedScopes.split("\\s+"))
                .map(scope -> SCOPE_SHORT_NAMES.getOrDefault(scope, scope))
                .collect(Collectors.toSet());
        if (!granted.containsAll(config.scopes())) {
            throw new GoogleAuthException("Los scopes autorizados por el usuario no son suficientes");
        }
    }

    /**
     * The expiry is measured from this host's clock at the moment the response is processed, so a
     * 3599-second token from a call that returned at 10:00:00 expires at 10:59:59.
     */
    private Instant expiresAt(int expiresIn) {
        return Instant.now().plusSeconds(expiresIn);
    }
}
