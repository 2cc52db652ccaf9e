/*
 * Runs Google OAuth sign-in with PKCE and keeps the current session usable. startURL creates a
 * random state and verifier, remembers the verifier under that state, and builds the authorization
 * URL. validateCallback later consumes the state to exchange the code, then stores the refresh
 * token and the session. validateSession returns the stored session while its token is unexpired
 * and renews it otherwise, and logout revokes the token and clears local data.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.AuthRepository;
import com.talnonex.app.services.external.GoogleService;
import com.talnonex.domain.models.AuthStartModel;
import com.talnonex.domain.models.CurrentSessionModel;
import com.talnonex.domain.models.CurrentTokenModel;
import com.talnonex.domain.models.CurrentUserModel;
import com.talnonex.infra.configurations.GoogleConfig;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.GoogleAuthException;
import com.talnonex.infra.exceptions.GoogleNotFoundSessionException;
import com.talnonex.infra.exceptions.GoogleSessionExpiredException;
import com.talnonex.utils.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthService.class);
    private static final String AUTHORIZATION_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final GoogleConfig config;
    private final AuthRepository repository;
    private final GoogleService googleService;
    /**
     * Pending logins, mapping each state to its PKCE verifier; startURL writes entries and
     * validateCallback removes them, and the map is concurrent so the two can run on different
     * threads.
     */
    private final Map<String, String> states;

    public AuthService(GoogleConfig config, AuthRepository repository, GoogleService googleService) {
        this.config = config;
        this.repository = repository;
        this.googleService = googleService;
        this.states = new ConcurrentHashMap<>();
    }

    public AuthStartModel startURL() {
        String state = randomToken();
        String verifier = randomToken();
        String challenge = pkceChallenge(verifier);
        // Asks for offline access with forced consent so that Google returns a refresh token.
        // Every parameter value is URL-encoded, and the scopes are joined with spaces.
        String query = "client_id=%s&redirect_uri=%s&response_type=code&scope=%s&access_type=offline&prompt=consent&state=%s&code_challenge=%s&code_challenge_method=S256".formatted(
                HttpUtils.encode(config.clientId()),
                HttpUtils.encode(config.redirectUri()),
                HttpUtils.encode(String.join(" ", config.scopes())),
                HttpUtils.encode(state),
                HttpUtils.encode(challenge));
        // The state goes back to the caller, while the verifier stays in memory until
        // validateCallback matches it.
        states.put(state, verifier);
        return new AuthStartModel(state, "%s?%s".formatted(AUTHORIZATION_URL, query));
    }

    /**
     * Checks run in order, so a provider error wins over missing parameters. The state is consumed
     * before the exchange, so an unknown or replayed state fails without calling Google, and a
     * failed exchange still uses up the state, so a retry needs a fresh startURL.
     */
    public void validateCallback(String code, String state, String error) {
        if (error != null) {
            throw new GoogleAuthException(error);
        }
        if (code == null) {
            throw new GoogleAuthException("Falta el parámetro <code>");
        }
        if (state == null) {
            throw new GoogleAuthException("Falta el parámetro <state>");
        }
        CurrentTokenModel currentToken = googleService.exchangeCode(code, config.redirectUri(), getCodeVerifierFromState(state));
        CurrentUserModel currentUser = googleService.getUserInfo(currentToken.accessToken());
        CurrentSessionModel currentSession = new CurrentSessionModel(currentUser, currentToken);
        repository.saveRefreshToken(currentToken.refreshToken());
        repository.saveCurrentSession(currentSession);
        LOGGER.info("Autorización de Google completada");
    }

    /**
     * Synchronized so only one thread renews at a time; the others then read the session it saved.
     */
    public synchronized CurrentSessionModel validateSession() {
        LOGGER.info("Comprobando la sesión del usuario actual...");
        CurrentSessionModel currentSessionStored = repository.readCurrentSession();
        if (currentSessionStored != null && !currentSessionStored.token().isExpired()) {
            return currentSessionStored;
        }
        LOGGER.warn("La sesión del usuario actual no existe o caducó, intentando validar una sesión nueva...");
        String refreshToken = repository.readRefreshToken();
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new GoogleNotFoundSessionException("No hay ningún refresh token guardado");
        }
        CurrentTokenModel currentToken = renewToken(refreshToken);
        CurrentUserModel currentUser = googleService.getUserInfo(currentToken.accessToken());
        CurrentSessionModel currentSession = new CurrentSessionModel(currentUser, currentToken);
        repository.saveRefreshToken(currentToken.refreshToken());
        repository.saveCurrentSession(currentSession);
        LOGGER.info("Se obtuvo una sesión de usuario nueva");
        return currentSession;
    }

    public String getAccessToken() {
        return validateSession().token().accessToken();
    }

    /**
     * A failed revocation is logged and ignored, so local data is cleared even when Google cannot
     * be reached.
     */
    public void logout() {
        LOGGER.info("Cerrando la sesión del usuario actual...");
        String refreshToken = repository.readRefreshToken();
        if (refreshToken != null && !refreshToken.isBlank()) {
            try {
                googleService.revoke(refreshToken);
            } catch (Exception e) {
                LOGGER.warn("No se pudo revocar el token de Google, se sigue con la limpieza local", e);
            }
        }
        repository.clearAll();
        LOGGER.info("Sesión del usuario actual cerrada y datos locales borrados");
    }

    /**
     * On GoogleSessionExpiredException the local storage is cleared before the exception is
     * rethrown, so the caller still sees the expiry.
     */
    private CurrentTokenModel renewToken(String refreshToken) {
        try {
            return googleService.getAccessToken(refreshToken);
        } catch (GoogleSessionExpiredException e) {
            LOGGER.warn("El refresh token guardado fue revocado o caducó, borrando la sesión local");
            repository.clearStorage();
            throw e;
        }
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding, which is within
     * PKCE's 43 to 128 character range.
     */
    private String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Uses the S256 method: the challenge is the unpadded URL-safe Base64 of the SHA-256 hash of
     * the ASCII verifier, so it is always 43 characters from the 32-byte hash.
     */
    private String pkceChallenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new BusinessException("No se puede generar el desafío PKCE", e);
        }
    }

    /**
     * remove makes each state single-use, so a second callback with the same state finds nothing
     * and fails.
     */
    private String getCodeVerifierFromState(String state) {
        String verifier = states.remove(state);
        if (verifier == null) {
            throw new GoogleAuthException("El parámetro <state> no coincide");
        } else {
            return verifier;
        }
    }
}
