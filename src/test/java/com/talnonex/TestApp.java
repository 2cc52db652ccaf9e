/*
 * Starts the program once per JVM and gives the tests small HTTP helpers built on one client. call
 * sends a request to a route or to any absolute URL, and data asserts 200 and unwraps the "data"
 * member. until polls a route until a predicate holds. signIn and login run the authorization
 * redirect by hand, mp3 makes audio with ffmpeg, localMusic sets the local folder and waits for
 * song ids, and pairPhone pairs the phone the program found. Every route call goes through base(),
 * so whichever test calls first boots the server.
 */
package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnonex.contexts.ConfigContext;
import com.talnonex.infra.server.AppServer;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Predicate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The program as AppServer joins it, started once for all the tests of a run, and calls to its
 * routes.
 */
public final class TestApp {

    /**
     * One mapper and one client serve every test; both are safe to share across threads once
     * built.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Null until the first base() call, which sets it once under the class lock.
     */
    private static String base;

    private TestApp() {
    }

    /**
     * synchronized so tests running in parallel start only one server; its port comes from the
     * config it was started with.
     */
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
        // A path containing "://" is used as it is, anything else is appended to base(); a null
        // body sends none, while the JSON content type is always set.
        var request = HttpRequest.newBuilder(URI.create(path.contains("://") ? path : base() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .build();
        // Returns any status without throwing, so callers such as the 409 checks can inspect
        // refusals.
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> response) {
        return JSON.readTree(response.body());
    }

    /** The data of a successful answer of the program. */
    public static JsonNode data(String method, String path, String body) throws Exception {
        var response = call(method, path, body);
        // The response body is the failure message, so a refused call shows the program's error.
        assertEquals(200, response.statusCode(), response.body());
        // Null when the answer has no data member.
        return json(response).get("data");
    }

    /** Signs in through the Google stand-in unless the program already holds a session. */
    public static synchronized void signIn() throws Exception {
        // Any status other than 200 on the session route leads to a full login.
        if (call("GET", "/v1/auth/session", null).statusCode() != 200) {
            login();
        }
    }

    /**
     * Follows the login flow: the authorization URL of GET /v1/auth/login, then the stand-in's
     * redirect back to the program's callback, whose answer is returned.
     */
    public static HttpResponse<String> login() throws Exception {
        var url = json(call("GET", "/v1/auth/login", null)).get("data").get("url").asString();
        // A client from newHttpClient does not follow redirects, so the Location header of the
        // consent answer stays readable here.
        var consent = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
        var callback = consent.headers().firstValue("Location").orElseThrow();
        return CLIENT.send(HttpRequest.newBuilder(URI.create(callback)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** An MP3 of the given seconds made by Debian's ffmpeg, tagged with title and artist. */
    public static Path mp3(Path file, String title, String artist, int seconds) throws Exception {
        Files.createDirectories(file.getParent());
        // Generates a sine tone of the given length and encodes it with libmp3lame; -y overwrites
        // an existing file and inheritIO shows ffmpeg's errors in the test output.
        var ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-metadata", "title=" + title, "-metadata", "artist=" + artist, "-c:a", "libmp3lame", file.toString())
                .inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg could not make " + file);
        }
        return file;
    }

    /**
     * Makes folder the local music folder (the other settings kept) and gives its songs their ids
     * (POST /v1/songs/local/ids, once the media tools are installed), then refreshes the catalog:
     * the folder's songs are then in it.
     */
    public static void localMusic(Path folder) throws Exception {
        // Reads the current settings and sends them back with only the local folder changed.
        var settings = (ObjectNode) json(call("GET", "/v1/settings/application", null)).get("data");
        settings.put("localMusicFolder", folder.toAbsolutePath().toString());
        call("PUT", "/v1/settings/application", settings.toString());
        // Retried every 300 ms until the route answers 200, at most 300 retries or about 90
        // seconds, then gives up with an exception.
        for (var tries = 0; call("POST", "/v1/songs/local/ids", null).statusCode() != 200; tries++) {
            if (tries == 300) {
                throw new IllegalStateException("the local songs could not be given their ids");
            }
            Thread.sleep(300);
        }
        // Waits with no time limit until the id job reports it is no longer running.
        while (json(call("GET", "/v1/songs/local/ids", null)).get("data").get("running").asBoolean()) {
            Thread.sleep(200);
        }
        call("POST", "/v1/playlists/catalog/refresh", null);
    }

    /**
     * The data of GET path once done accepts it, asked every half second for up to 90 seconds; a
     * program not listening yet is asked again.
     */
    public static JsonNode until(String path, Predicate<JsonNode> done) throws Exception {
        // The deadline uses nanoTime, and the sleep in the update clause also runs after a failed
        // or refused call.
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

    /**
     * Pairs the phone stand-in (stubs/phone/Phone.java) once the program has found it over mDNS,
     * with the pairing code it printed in target/stubs/phone.log, unless it is paired already;
     * returns the phone as GET /v1/settings/phones lists it.
     */
    public static JsonNode pairPhone() throws Exception {
        // The predicate accepts null data and waits until the first listed phone has an id; only
        // that first phone is used.
        var phone = until("/v1/settings/phones", phones -> phones != null && phones.get(0).has("id")).get(0);
        if (!phone.get("paired").asBoolean()) {
            // The greedy leading .* in dotall mode keeps the digits of the last "pairing code"
            // line in the log; with no match the whole log would be sent.
            var code = Files.readString(Path.of("target/stubs/phone.log")).replaceAll("(?s).*pairing code (\\d+).*", "$1");
            // URLEncoder turns spaces into "+", which are rewritten as %20 because the name goes
            // into a URL path segment.
            var name = URLEncoder.encode(phone.get("name").asString(), StandardCharsets.UTF_8).replace("+", "%20");
            call("POST", "/v1/settings/phones/%s/pair".formatted(name), "{\"code\": \"%s\"}".formatted(code));
            // Polls again until the first phone reports paired, and returns that fresh entry.
            phone = until("/v1/settings/phones", phones -> phones.get(0).get("paired").asBoolean()).get(0);
        }
        return phone;
    }
}
