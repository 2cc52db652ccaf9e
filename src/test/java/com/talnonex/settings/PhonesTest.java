package com.talnonex.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnonex.TestApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Job 18: the phone stand-in found over mDNS, its pairing, and the catalog shared with it. */
class PhonesTest {

    private static final String PHONES = "/v1/settings/phones";
    private static final String RUN = "z" + Long.toString(System.nanoTime(), 36);

    @Test
    void listsPairsAndForgetsThePhone() throws Exception {
        for (var listed : TestApp.json(TestApp.call("GET", PHONES, null)).path("data")) {
            TestApp.call("DELETE", PHONES + "/" + listed.path("id").asString(), null);
        }
        var phone = TestApp.pairPhone();
        var id = phone.get("id").asString();
        // The model comes from the announcement, the Android version from the phone's status.
        assertEquals("Pixel 8", phone.get("model").asString());
        assertEquals("15", phone.get("android").asString());
        assertTrue(phone.get("online").asBoolean() && phone.get("filesAccess").asBoolean());
        // A paired phone gets a mirror of each collection.
        for (var collection : List.of("songs", "local", "videos")) {
            assertTrue(mirrors(collection).contains("\"phone\":\"%s\"".formatted(id)), collection);
        }

        assertEquals(200, TestApp.call("DELETE", PHONES + "/" + id, null).statusCode());
        assertFalse(TestApp.json(TestApp.call("GET", PHONES, null)).get("data").get(0).get("paired").asBoolean());
        // Its mirrors go with it (once a copy the watch may have started is over).
        TestApp.until("/v1/mirrors/local", mirrors -> !mirrors.get("libraries").toString().contains(id));
        assertEquals(404, TestApp.call("DELETE", PHONES + "/" + id, null).statusCode());
    }

    @Test
    void refusesAWrongPairingCodeAndAPhoneNotOnTheNetwork() throws Exception {
        var name = TestApp.pairPhone().get("name").asString().replace(" ", "%20");
        var wrong = TestApp.call("POST", PHONES + "/" + name + "/pair", "{\"code\": \"wrong\"}");
        assertEquals(403, wrong.statusCode());
        assertFalse(TestApp.json(wrong).get("success").asBoolean());
        assertEquals(1705, TestApp.json(wrong).get("error").get("code").asInt());
        assertTrue(TestApp.json(wrong).get("error").get("message").asString().contains("<wrong>"));

        var missing = TestApp.call("POST", PHONES + "/Nobody/pair", "{\"code\": \"123456\"}");
        assertEquals(409, missing.statusCode());
        assertEquals(1704, TestApp.json(missing).get("error").get("code").asInt());
    }

    @Test
    void sharesTheCatalogWithThePhoneAndTakesBackItsPlays() throws Exception {
        var music = Path.of("target/phones-test", RUN).toAbsolutePath();
        TestApp.mp3(music.resolve("Delta.mp3"), "Delta " + RUN, "Band Four", 2);
        TestApp.localMusic(music);
        var song = song("Delta " + RUN);
        var phone = TestApp.pairPhone();

        // Played on the phone: each share of the catalog (after a catalog change, or from the
        // watch at start) first takes the phone's plays, then sends the catalog with them.
        var stub = "http://%s:%d/stub/plays".formatted(phone.get("host").asString(), phone.get("port").asInt());
        assertEquals(200, TestApp.call("POST", stub, "{\"id\": \"%s\", \"skipped\": false}".formatted(song.get("id").asString())).statusCode());
        var shared = false;
        for (var i = 0; i < 120 && !shared; i++) {
            Thread.sleep(500);
            shared = song("Delta " + RUN).get("plays").asInt() == 1 && sharedPlays(song.get("id").asString()) == 1;
        }
        assertTrue(shared);
    }

    private static String mirrors(String collection) throws Exception {
        return TestApp.json(TestApp.call("GET", "/v1/mirrors/" + collection, null)).get("data").get("libraries").toString();
    }

    private static JsonNode song(String title) throws Exception {
        for (var song : TestApp.json(TestApp.call("GET", "/v1/playlists/catalog", null)).get("data").get("songs")) {
            if (song.get("title").asString().equals(title)) {
                return song;
            }
        }
        throw new AssertionError("no song " + title);
    }

    /** The plays of the song in the catalog the phone stand-in was sent last. */
    private static int sharedPlays(String id) throws Exception {
        var file = Path.of("target/stubs/phone/catalog.json");
        if (Files.exists(file)) {
            for (var song : JsonMapper.builder().build().readTree(file.toFile()).get("songs")) {
                if (song.get("id").asString().equals(id)) {
                    return song.get("plays").asInt();
                }
            }
        }
        return -1;
    }
}
