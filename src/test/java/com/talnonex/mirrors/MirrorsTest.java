package com.talnonex.mirrors;

import static com.talnonex.TestApp.data;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnonex.TestApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Job 19: mirrors of the local music and the videos on folders (a drive is a folder) and on the
 * phone stand-in, whose files are under target/stubs/phone. Each run works in folders of its own.
 */
class MirrorsTest {

    private static final String MIRRORS = "/v1/mirrors/";
    private static final Path ROOT = Path.of("target/mirrors-test", "z" + Long.toString(System.nanoTime(), 36)).toAbsolutePath();
    private static final Path PHONE = Path.of("target/stubs/phone").toAbsolutePath();

    @Test
    void copiesTheLocalMusicAndTheVideosToAFolderAndToThePhoneThenOnlyWhatChanged() throws Exception {
        var music = ROOT.resolve("music");
        var videos = ROOT.resolve("videos");
        TestApp.mp3(music.resolve("one.mp3"), "One", "Ana Vega", 2);
        TestApp.mp3(music.resolve("sub/two.mp3"), "Two", "Bruno Sol", 2);
        video(videos.resolve("a.mp4"), 1);
        video(videos.resolve("b.mp4"), 1);
        TestApp.localMusic(music);
        var settings = (ObjectNode) TestApp.json(TestApp.call("GET", "/v1/settings/application", null)).get("data");
        assertEquals(200, TestApp.call("PUT", "/v1/settings/application", settings.put("videoFolder", videos.toString()).toString()).statusCode());
        var phone = TestApp.pairPhone().get("id").asString();

        var drives = new HashMap<String, String>();
        for (var collection : List.of("local", "videos")) {
            drives.put(collection, create(collection, "Drive " + collection, Files.createDirectories(ROOT.resolve("drive-" + collection))));
            update(collection, drives.get(collection));
            update(collection, phoneMirror(collection, phone));
        }
        for (var file : List.of("music/one.mp3", "music/sub/two.mp3", "videos/a.mp4", "videos/b.mp4")) {
            var source = Files.readAllBytes(ROOT.resolve(file));
            var copy = file.replaceFirst("^music/", "local/");
            assertArrayEquals(source, Files.readAllBytes(ROOT.resolve("drive-" + copy)), file);
            assertArrayEquals(source, Files.readAllBytes(PHONE.resolve(copy)), file);
        }

        // A changed video is copied again; the unchanged one is left as it was.
        var unchanged = List.of(ROOT.resolve("drive-videos/b.mp4"), PHONE.resolve("videos/b.mp4"));
        var times = List.of(Files.getLastModifiedTime(unchanged.get(0)), Files.getLastModifiedTime(unchanged.get(1)));
        video(videos.resolve("a.mp4"), 2);
        update("videos", drives.get("videos"));
        update("videos", phoneMirror("videos", phone));
        assertArrayEquals(Files.readAllBytes(videos.resolve("a.mp4")), Files.readAllBytes(ROOT.resolve("drive-videos/a.mp4")));
        assertArrayEquals(Files.readAllBytes(videos.resolve("a.mp4")), Files.readAllBytes(PHONE.resolve("videos/a.mp4")));
        assertEquals(times, List.of(Files.getLastModifiedTime(unchanged.get(0)), Files.getLastModifiedTime(unchanged.get(1))));
        for (var id : List.of(drives.get("videos"), phoneMirror("videos", phone))) {
            var library = library("videos", id);
            assertEquals(2, library.get("copied").asInt());
            assertEquals(0, library.get("missing").asInt());
        }
        for (var drive : drives.entrySet()) {
            data("DELETE", MIRRORS + drive.getKey() + "/" + drive.getValue(), null);
        }
    }

    @Test
    void renamesOpensAndDeletesAMirror() throws Exception {
        var drive = Files.createDirectories(ROOT.resolve("drive-open"));
        var id = create("videos", "Old name", drive);
        var body = "{\"name\": \"New name\", \"path\": \"%s\"}".formatted(drive);
        assertEquals("New name", data("PUT", MIRRORS + "videos/" + id, body).get("name").asString());
        assertEquals("New name", library("videos", id).get("name").asString());

        data("POST", MIRRORS + "videos/" + id + "/open", null);
        var explorer = Path.of("target/stubs/explorer.log");
        for (var i = 0; i < 50 && !(Files.exists(explorer) && Files.readAllLines(explorer).contains(drive.toString())); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readAllLines(explorer).contains(drive.toString()));

        data("DELETE", MIRRORS + "videos/" + id, null);
        assertNull(library("videos", id));
        assertTrue(Files.isDirectory(drive));
    }

    @Test
    void reportsAMirrorWhoseFolderIsGoneAsDisconnected() throws Exception {
        var drive = Files.createDirectories(ROOT.resolve("drive-gone"));
        var id = create("local", "Gone", drive);
        Files.delete(drive);
        var mirror = library("local", id);
        assertFalse(mirror.get("connected").asBoolean());
        assertTrue(mirror.get("unavailable").asString().contains(drive.toString()));
        for (var action : List.of("/update", "/open")) {
            var refused = TestApp.call("POST", MIRRORS + "local/" + id + action, null);
            assertEquals(409, refused.statusCode(), action);
            assertEquals(1701, TestApp.json(refused).get("error").get("code").asInt(), action);
        }
        data("DELETE", MIRRORS + "local/" + id, null);
    }

    private static String create(String collection, String name, Path drive) throws Exception {
        return data("POST", MIRRORS + collection, "{\"name\": \"%s\", \"path\": \"%s\"}".formatted(name, drive)).get("id").asString();
    }

    /** Starts the mirror's update (again if the watch was updating it) and waits for its end. */
    private static void update(String collection, String id) throws Exception {
        var started = TestApp.call("POST", MIRRORS + collection + "/" + id + "/update", null);
        for (var i = 0; i < 100 && started.statusCode() == 409 && TestApp.json(started).get("error").get("code").asInt() == 1202; i++) {
            Thread.sleep(200);
            started = TestApp.call("POST", MIRRORS + collection + "/" + id + "/update", null);
        }
        assertEquals(200, started.statusCode(), started.body());
        var done = TestApp.until(MIRRORS + collection, status -> !library(status, id).get("running").asBoolean());
        assertEquals(0, library(done, id).get("failures").size());
    }

    private static String phoneMirror(String collection, String phone) throws Exception {
        for (var library : status(collection).get("libraries")) {
            if (phone.equals(library.path("phone").asString(null))) {
                return library.get("id").asString();
            }
        }
        throw new AssertionError("no mirror of " + collection + " on the phone");
    }

    private static JsonNode status(String collection) throws Exception {
        return data("GET", MIRRORS + collection, null);
    }

    private static JsonNode library(String collection, String id) throws Exception {
        return library(status(collection), id);
    }

    private static JsonNode library(JsonNode status, String id) {
        for (var library : status.get("libraries")) {
            if (library.get("id").asString().equals(id)) {
                return library;
            }
        }
        return null;
    }

    /** A small video of the given seconds made by Debian's ffmpeg. */
    private static void video(Path file, int seconds) throws Exception {
        Files.createDirectories(file.getParent());
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:duration=" + seconds,
                file.toString()).inheritIO().start().waitFor());
    }
}
