package com.talnonex;

import static com.talnonex.TestApp.data;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** Jobs 8 and 9: the local music folder (MP3 files made by Debian's ffmpeg) and the player. */
class LocalMusicTest {

    private static final Path FOLDER = Path.of("target/local-music").toAbsolutePath();
    private static JsonNode settings;

    @BeforeAll
    static void useTheFolder() throws Exception {
        settings = TestApp.json(TestApp.call("GET", "/v1/settings/application", null)).get("data");
        for (var i = 0; i < 120 && !toolsReady(); i++) {
            Thread.sleep(500);
        }
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        TestApp.call("PUT", "/v1/settings/application", settings.toString());
    }

    /** A fresh folder: a tagged song with a cover, a tagged one, and one in a subfolder without tags. */
    @BeforeEach
    void songs() throws Exception {
        if (Files.exists(FOLDER)) {
            try (var paths = Files.walk(FOLDER)) {
                for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        Files.createDirectories(FOLDER.resolve("sub"));
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-f", "lavfi", "-i", "color=c=red:s=400x400:d=1",
                "-map", "0:a", "-map", "1:v", "-frames:v", "1", "-c:a", "libmp3lame", "-c:v", "mjpeg", "-disposition:v", "attached_pic",
                "-metadata", "title=Morning Light", "-metadata", "artist=Ana Vega", "-metadata", "album=Days", FOLDER.resolve("one.mp3").toString());
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=660:duration=2", "-c:a", "libmp3lame",
                "-metadata", "title=Night Drive", "-metadata", "artist=Bruno Sol", FOLDER.resolve("two.mp3").toString());
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=550:duration=2", "-c:a", "libmp3lame",
                FOLDER.resolve("sub/03 - Untitled Tune.mp3").toString());
        var body = ((ObjectNode) settings.deepCopy()).put("localMusicFolder", FOLDER.toString());
        assertEquals(200, TestApp.call("PUT", "/v1/settings/application", body.toString()).statusCode());
    }

    @Test
    void listsSearchesOpensPlaysAndDeletesTheSongs() throws Exception {
        var songs = data("GET", "/v1/songs/local/songs", null);
        assertEquals(3, songs.size());
        assertEquals("Morning Light", songs.get(0).get("title").asString());
        assertEquals("Ana Vega", songs.get(0).get("artist").asString());
        assertEquals(3, songs.get(0).get("duration").asInt());
        assertEquals("Untitled Tune", songs.get(1).get("title").asString());

        var found = data("GET", "/v1/songs/local/search?q=bruno+drive", null);
        assertEquals(1, found.size());
        assertEquals("two.mp3", found.get(0).get("path").asString());

        data("POST", "/v1/songs/local/open", null);
        assertTrue(recorded("explorer.log", FOLDER.toString()));
        data("POST", "/v1/songs/local/songs/play?path=one.mp3", null);
        assertTrue(recorded("player.log", FOLDER.resolve("one.mp3").toString()));

        data("DELETE", "/v1/songs/local/songs", "{\"paths\":[\"two.mp3\"]}");
        assertFalse(Files.exists(FOLDER.resolve("two.mp3")));
        assertEquals(2, data("GET", "/v1/songs/local/songs", null).size());
    }

    @Test
    void previewsTagsWithoutWritingThemAndThenWritesThem() throws Exception {
        var tags = data("GET", "/v1/songs/local/tags?path=one.mp3", null);
        assertEquals("Morning Light", tags.get("title").asString());
        assertEquals("Days", tags.get("album").asString());

        var changes = "{\"paths\":[\"two.mp3\",\"one.mp3\"],\"changes\":{\"album\":\"Roads\",\"genre\":\"Jazz\"}}";
        var preview = data("POST", "/v1/songs/local/tags/preview", changes);
        assertEquals("two.mp3", preview.get(0).get("current").get("path").asString());
        assertEquals("Days", preview.get(1).get("current").get("album").asString());
        assertEquals("Roads", preview.get(1).get("next").get("album").asString());
        assertEquals("Morning Light", preview.get(1).get("next").get("title").asString());
        assertEquals("Days", probe("one.mp3", "album"));

        assertEquals(2, data("PUT", "/v1/songs/local/tags", changes).get("written").asInt());
        assertEquals("Roads", probe("one.mp3", "album"));
        assertEquals("Jazz", probe("two.mp3", "genre"));
        assertEquals("Morning Light", probe("one.mp3", "title"));
    }

    /** A part file left where it can't be deleted fails that write with its own error, and the writes after it still run. */
    @Test
    void aWriteWhosePartFileStaysFailsAloneAndTheNextWritesRun() throws Exception {
        var held = Files.createDirectories(FOLDER.resolve("two.mp3.cuid.part/held"));
        for (var i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            var failure = data("PUT", "/v1/songs/local/tags", "{\"paths\":[\"two.mp3\"],\"changes\":{\"genre\":\"Jazz\"}}").get("failures").get(0);
            assertFalse(failure.get("reason").asString().endsWith("two.mp3.cuid.part"), failure.toString());
        }
        Files.delete(held);
        var written = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> data("PUT", "/v1/songs/local/tags", "{\"paths\":[\"one.mp3\"],\"changes\":{\"genre\":\"Jazz\"}}"));
        assertEquals(1, written.get("written").asInt());
        assertEquals("Jazz", probe("one.mp3", "genre"));
    }

    @Test
    void assignsIdsAndThePlayerStreamsTheSongAndItsCover() throws Exception {
        data("POST", "/v1/songs/local/ids", null);
        var status = data("GET", "/v1/songs/local/ids", null);
        for (var i = 0; i < 120 && status.get("running").asBoolean(); i++) {
            Thread.sleep(500);
            status = data("GET", "/v1/songs/local/ids", null);
        }
        assertFalse(status.get("running").asBoolean());
        assertEquals(3, status.get("processed").asInt());
        assertEquals(3, status.get("tagged").asInt());

        var song = data("GET", "/v1/songs/local/songs", null).get(0);
        var id = song.get("id").asString();
        assertEquals("local:" + probe("one.mp3", "CUID"), id);

        var file = Files.readAllBytes(FOLDER.resolve("one.mp3"));
        assertArrayEquals(file, bytes("/v1/player/audio?id=" + id, null).body());
        var range = bytes("/v1/player/audio?id=" + id, "bytes=100-");
        assertEquals(206, range.statusCode());
        assertArrayEquals(Arrays.copyOfRange(file, 100, file.length), range.body());

        var cover = bytes("/v1/player/cover?id=" + id, null);
        assertEquals("image/jpeg", cover.headers().firstValue("Content-Type").orElseThrow().split(";")[0]);
        assertEquals((byte) 0xFF, cover.body()[0]);
        var untagged = data("GET", "/v1/songs/local/songs", null).get(1).get("id").asString();
        assertEquals(204, bytes("/v1/player/cover?id=" + untagged, null).statusCode());
    }

    @Test
    void refusesAMissingPathAndSongsThatDoNotExist() throws Exception {
        for (var request : List.of("GET /v1/songs/local/tags", "POST /v1/songs/local/songs/play", "GET /v1/player/audio")) {
            var parts = request.split(" ");
            var response = TestApp.call(parts[0], parts[1], null);
            assertEquals(400, response.statusCode(), request);
            assertEquals(1101, TestApp.json(response).get("error").get("code").asInt(), request);
        }
        var missing = new ArrayList<>(List.of(
                TestApp.call("GET", "/v1/songs/local/tags?path=nothing.mp3", null),
                TestApp.call("POST", "/v1/songs/local/tags/preview", "{\"paths\":[\"one.mp3\",\"nothing.mp3\"],\"changes\":{\"title\":\"x\"}}"),
                TestApp.call("POST", "/v1/songs/local/songs/play?path=nothing.mp3", null),
                TestApp.call("DELETE", "/v1/songs/local/songs", "{\"paths\":[\"one.mp3\",\"nothing.mp3\"]}"),
                TestApp.call("GET", "/v1/player/audio?id=local:nothing", null)));
        for (var response : missing) {
            assertEquals(404, response.statusCode(), response.uri().toString());
            assertEquals(1200, TestApp.json(response).get("error").get("code").asInt());
        }
        assertTrue(Files.exists(FOLDER.resolve("one.mp3")));
    }

    private static HttpResponse<byte[]> bytes(String path, String range) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(TestApp.base() + path));
        if (range != null) {
            request.header("Range", range);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static boolean toolsReady() throws Exception {
        var tools = TestApp.json(TestApp.call("GET", "/v1/settings/media-tools", null)).get("data");
        var ready = true;
        for (var tool : tools) {
            ready &= tool.get("installed").asBoolean();
        }
        return ready;
    }

    /** Whether a stand-in under target/stubs recorded the line; they are started without waiting. */
    private static boolean recorded(String log, String line) throws Exception {
        var file = Path.of("target/stubs", log);
        for (var i = 0; i < 50; i++) {
            if (Files.exists(file) && Files.readAllLines(file).contains(line)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static String probe(String file, String tag) throws Exception {
        var process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags=" + tag,
                "-of", "default=nw=1:nk=1", FOLDER.resolve(file).toString()).start();
        return new String(process.getInputStream().readAllBytes()).strip();
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }
}
