package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

class VideoDownloadTest {

    private static final Path FOLDER = Path.of("target/videos").toAbsolutePath();
    private static final Path EXPLORER_LOG = Path.of("target/stubs/explorer.log");
    private static final String VIDEOS = "/v1/downloads/videos";

    @BeforeAll
    static void videoFolderAndMediaTools() throws Exception {
        Files.createDirectories(FOLDER);
        try (var files = Files.list(FOLDER)) {
            for (var file : files.toList()) {
                Files.delete(file);
            }
        }
        var settings = (ObjectNode) data(TestApp.call("GET", "/v1/settings/application", null));
        settings.put("videoFolder", FOLDER.toString());
        assertEquals(200, TestApp.call("PUT", "/v1/settings/application", settings.toString()).statusCode());
        // The program installs the media tools at its start, in the background.
        await(() -> StreamSupport.stream(data(TestApp.call("GET", "/v1/settings/media-tools", null)).spliterator(), false)
                .allMatch(tool -> tool.get("installed").asBoolean()));
    }

    @Test
    void analyzesDownloadsListsShowsAndDeletesAVideo() throws Exception {
        var url = "{\"url\": \"https://www.youtube.com/watch?v=tnVid000004\"%s}";
        var analysis = data(TestApp.call("POST", VIDEOS + "/analyze", url.formatted("")));
        assertEquals("Ritmo del puerto", analysis.get("title").asString());
        assertEquals(5, analysis.get("duration").asInt());
        assertEquals("[1080, 720, 360, audio]", StreamSupport.stream(analysis.get("qualities").spliterator(), false)
                .map(quality -> quality.get("id").asString()).toList().toString());

        var id = data(TestApp.call("POST", VIDEOS, url.formatted(", \"quality\": \"360\""))).get("id").asString();
        await(() -> !download(id).get("state").asString().equals("running"));
        assertEquals("done", download(id).get("state").asString());
        var file = Path.of(download(id).get("file").asString());
        assertEquals(FOLDER.resolve("Ritmo del puerto [tnVid000004].mp4"), file);
        var probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=height",
                "-of", "csv=p=0", file.toString()).start();
        assertEquals("360", new String(probe.getInputStream().readAllBytes()).strip());

        var name = URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20");
        assertTrue(data(TestApp.call("GET", VIDEOS + "/files", null)).toString().contains("\"videoId\":\"tnVid000004\""));
        var shown = shown(file);
        assertEquals(200, TestApp.call("POST", VIDEOS + "/files/" + name + "/show", null).statusCode());
        assertEquals(200, TestApp.call("POST", VIDEOS + "/" + id + "/show", null).statusCode());
        await(() -> shown(file) == shown + 2);

        assertEquals(200, TestApp.call("DELETE", VIDEOS + "/files/" + name, null).statusCode());
        assertFalse(Files.exists(file));
        assertFalse(data(TestApp.call("GET", VIDEOS + "/files", null)).toString().contains("tnVid000004"));
    }

    @Test
    void refusesAMissingUrlAndFailsOnAVideoTheStandInLacks() throws Exception {
        var missing = TestApp.call("POST", VIDEOS, "{\"quality\": \"360\"}");
        assertEquals(422, missing.statusCode());
        assertFalse(TestApp.json(missing).get("success").asBoolean());
        assertEquals(1100, TestApp.json(missing).get("error").get("code").asInt());
        var unknown = TestApp.call("POST", VIDEOS + "/analyze", "{\"url\": \"https://www.youtube.com/watch?v=tnVid000099\"}");
        assertEquals(500, unknown.statusCode());
        assertTrue(TestApp.json(unknown).get("error").get("message").asString().endsWith("tnVid000099: Video unavailable"));
    }

    @Test
    void streamsAVideoFileByRanges() throws Exception {
        var bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        Files.write(FOLDER.resolve("Rango [tnRange0001].mp4"), bytes);
        var request = HttpRequest.newBuilder(URI.create(TestApp.base() + VIDEOS + "/files/Rango%20%5BtnRange0001%5D.mp4/stream"))
                .header("Range", "bytes=1000-1999").build();
        var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElseThrow().startsWith("video/mp4"));
        // For audio and video the server may send from the start of the range to the end of the file.
        var range = response.headers().firstValue("Content-Range").orElseThrow();
        assertTrue(range.startsWith("bytes 1000-") && range.endsWith("/300000"), range);
        assertTrue(response.body().length >= 1000);
        assertArrayEquals(Arrays.copyOfRange(bytes, 1000, 1000 + response.body().length), response.body());
    }

    private static JsonNode data(HttpResponse<String> response) {
        return TestApp.json(response).get("data");
    }

    private static JsonNode download(String id) throws Exception {
        return StreamSupport.stream(data(TestApp.call("GET", VIDEOS, null)).get("downloads").spliterator(), false)
                .filter(download -> download.get("id").asString().equals(id)).findFirst().orElseThrow();
    }

    /** How often the Explorer stand-in was asked to select the file. */
    private static long shown(Path file) throws Exception {
        return Files.exists(EXPLORER_LOG)
                ? Files.readAllLines(EXPLORER_LOG).stream().filter(line -> line.equals("/select, " + file)).count() : 0;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (var i = 0; i < 360; i++) {
            if (done.call()) {
                return;
            }
            Thread.sleep(500);
        }
        fail("not reached in time");
    }
}
