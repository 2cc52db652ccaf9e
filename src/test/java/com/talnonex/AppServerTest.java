/*
 * Checks the running test app from outside over HTTP: its status route reports version and
 * environment, the open route that a second start calls answers with success, and an unknown route
 * gets the app's error body.
 */
package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppServerTest {

    @Test
    void startsAnswersItsStatusAndTakesTheHandOver() throws Exception {
        var status = TestApp.call("GET", "/v1/app/status", null);
        assertEquals(200, status.statusCode());
        var data = TestApp.json(status).get("data");
        assertEquals("6.2.7", data.get("version").asString());
        assertEquals("development", data.get("environment").asString());
        // A second start hands over to this one through the open route.
        assertTrue(TestApp.json(TestApp.call("POST", "/v1/app/open", null)).get("success").asBoolean());
        // An unknown route is checked for both the 404 status and the app's own error code in the
        // JSON body, so it must go through the app's failure handling rather than a bare 404.
        var missing = TestApp.call("GET", "/v1/nothing-here", null);
        assertEquals(404, missing.statusCode());
        assertEquals(1200, TestApp.json(missing).get("error").get("code").asInt());
    }
}
