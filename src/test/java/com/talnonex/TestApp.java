package com.talnonex;

import com.talnonex.contexts.ConfigContext;
import com.talnonex.infra.server.AppServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Predicate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The program as AppServer joins it, started once for all the tests of a run, and calls to its
 * routes.
 */
public final class TestApp {

    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;

    private TestApp() {
    }

    public static synchronized String base() {
        if (base == null) {
            var config = new ConfigContext();
            new AppServer(config).start();
            base = "http://127.0.0.1:%d".formatted(config.server().port());
        }
        return base;
    }

    /** A call to a route of the program, or to a whole URL (a stand-in's, another instance's). */
    public static HttpResponse<String> call(String method, String path, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(path.contains("://") ? path : base() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> response) {
        return JSON.readTree(response.body());
    }

    /**
     * The data of GET path once done accepts it, asked every half second for up to 90 seconds; a
     * program not listening yet is asked again.
     */
    public static JsonNode until(String path, Predicate<JsonNode> done) throws Exception {
        for (var deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos(); System.nanoTime() < deadline; Thread.sleep(500)) {
            try {
                var data = json(call("GET", path, null)).get("data");
                if (done.test(data)) {
                    return data;
                }
            } catch (IOException e) {
                // Not listening yet.
            }
        }
        throw new AssertionError("GET %s did not reach the awaited state".formatted(path));
    }
}
