package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ConsoleTest {

    @Test
    void servesThePageAndItsScriptOnly() throws Exception {
        var page = TestApp.call("GET", "/", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<script src=\"/js/console.js\""));
        var script = TestApp.call("GET", "/js/console.js", null);
        assertEquals("text/javascript; charset=UTF-8", script.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(script.body().contains("new EventSource(\"/v1/app/logs\")"));
        var outside = TestApp.call("GET", "/js/../x", null);
        assertEquals(404, outside.statusCode());
        assertEquals(1200, TestApp.json(outside).get("error").get("code").asInt());
    }

    @Test
    void streamsTheLiveLog() throws Exception {
        var request = HttpRequest.newBuilder(URI.create(TestApp.base() + "/v1/app/logs"))
                .header("Accept", "text/event-stream")
                .build();
        // The stream stays open to the end of the run: once the last one closes, the close grace
        // shuts down the program that all the tests share.
        var lines = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofLines()).body().iterator();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The first line, from the recent log, shows this window is subscribed; an open
            // request then logs that the console is already open, and that line comes down live.
            assertTrue(lines.next().startsWith("data: "));
            TestApp.call("POST", "/v1/app/open", null);
            while (!lines.next().endsWith("AppService - La consola ya está abierta, no se abre ninguna ventana nueva")) {
            }
        });
    }
}
