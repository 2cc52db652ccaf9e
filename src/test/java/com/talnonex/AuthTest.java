/*
 * Tests Google sign-in end to end against a stub that answers on the Google token host: a full
 * login, session read and logout, callbacks with a tampered or missing state, and renewal of an
 * expired access token. The stub helper calls /stub/ routes on that host, which the tests use to
 * set the token lifetime and to read how many grants of each type were made.
 */
package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AuthTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The exact plain-text bodies the callback answers with, so they must match the app's wording
     * character for character.
     */
    private static final String COMPLETED = "Inicio de sesión completado. Puedes volver a TalnoNex.";
    private static final String FAILED = "El inicio de sesión falló. Vuelve a TalnoNex e inténtalo de nuevo.";

    @Test
    void signsInShowsTheUserAndLogsOut() throws Exception {
        var callback = TestApp.login();
        assertEquals(200, callback.statusCode());
        assertEquals(COMPLETED, callback.body());
        var user = TestApp.json(TestApp.call("GET", "/v1/auth/session", null)).get("data");
        assertEquals("Lucía Ferrer", user.get("name").asString());
        assertEquals("lucia.ferrer@example.test", user.get("email").asString());
        assertEquals(200, TestApp.call("POST", "/v1/auth/logout", null).statusCode());
        var session = TestApp.call("GET", "/v1/auth/session", null);
        // After logout the session route must fail with 401 and error code 1602, not return a
        // stale user.
        assertEquals(401, session.statusCode());
        assertEquals(1602, TestApp.json(session).get("error").get("code").asInt());
    }

    @Test
    void refusesACallbackWithAWrongStateOrNone() throws Exception {
        var url = TestApp.json(TestApp.call("GET", "/v1/auth/login", null)).get("data").get("url").asString();
        // A default HttpClient does not follow redirects, so the Location header of the login
        // URL's redirect is the callback URL with its code and state.
        var location = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding())
                .headers().firstValue("Location").orElseThrow();
        // One callback gets an x prefixed to the state value so it no longer matches, and the
        // other drops the state parameter; that removal only works when state is not the first
        // query parameter.
        for (var callback : new String[] {location.replace("state=", "state=x"), location.replaceAll("&state=[^&]*", "")}) {
            // TestApp.call takes a path, so the absolute callback URL is cut from "/v1/" on.
            var refused = TestApp.call("GET", callback.substring(callback.indexOf("/v1/")), null);
            assertEquals(401, refused.statusCode());
            assertEquals(FAILED, refused.body());
        }
    }

    @Test
    void renewsAnExpiredAccessTokenWithTheRefreshToken() throws Exception {
        // 31 seconds less the program's 30-second margin: the token counts as expired after one.
        stub("POST", "/stub/lifetime", "{\"expires_in\": 31}");
        assertEquals(200, TestApp.login().statusCode());
        // path gives a missing node rather than null, so asInt(0) reads 0 before any refresh grant
        // was counted.
        var refreshes = TestApp.json(stub("GET", "/stub/grants", null)).path("refresh_token").asInt(0);
        // 1.5 seconds passes the one-second effective lifetime, so the next session call finds the
        // token expired.
        Thread.sleep(1500);
        var session = TestApp.call("GET", "/v1/auth/session", null);
        assertEquals(200, session.statusCode());
        assertEquals("Lucía Ferrer", TestApp.json(session).get("data").get("name").asString());
        // Exactly one more refresh grant shows the session call renewed the token once.
        assertEquals(refreshes + 1, TestApp.json(stub("GET", "/stub/grants", null)).get("refresh_token").asInt());
    }

    private static HttpResponse<String> stub(String method, String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("https://oauth2.googleapis.com" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }
}
