package com.talnonex.playlists;

import static com.talnonex.TestApp.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnonex.TestApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The catalog, its labels, and the manual and smart lists, over a local music folder of three
 * songs whose titles carry a word of this run, so songs of other runs and tests never match.
 */
class CatalogListsTest {

    private static final String RUN = "z" + Long.toString(System.nanoTime(), 36);
    private static final Path MUSIC = Path.of("target/catalog-test/music").toAbsolutePath();
    private static final Path AWAY = Path.of("target/catalog-test/away").toAbsolutePath();
    private static final String CATALOG = "/v1/playlists/catalog";
    private static final String MANUAL = "/v1/playlists/manual-lists";
    private static final String SMART = "/v1/playlists/smart-lists";
    /** The condition that keeps the songs of this run. */
    private static final String MINE = "{\"field\": \"title\", \"operator\": \"contains\", \"value\": \"%s\"}".formatted(RUN);

    @BeforeAll
    static void library() throws Exception {
        TestApp.mp3(MUSIC.resolve("rock/01 - Alpha.mp3"), "Alpha " + RUN, "Band One", 3);
        TestApp.mp3(MUSIC.resolve("Beta.mp3"), "Beta " + RUN, "Band Two", 5);
        TestApp.mp3(MUSIC.resolve("Gamma.mp3"), "Gamma " + RUN, "Band One", 2);
        TestApp.localMusic(MUSIC);
    }

    @Test
    void catalogListsChangesCleansAndRefreshesItsSongs() throws Exception {
        var label = data("POST", CATALOG + "/labels", "{\"name\": \"Calm %s\"}".formatted(RUN)).get("id").asString();
        assertEquals("quiet-" + RUN, data("PUT", CATALOG + "/labels/" + label, "{\"name\": \"Quiet %s\", \"color\": \"#336699\"}".formatted(RUN)).get("name").asString());
        var alpha = song("Alpha").get("id").asString();
        var beta = song("Beta").get("id").asString();
        data("PUT", CATALOG + "/songs", "{\"ids\": [\"%s\"], \"addLabels\": [\"%s\"], \"rating\": 4, \"liked\": true}".formatted(alpha, label));
        var changed = song("Alpha");
        assertEquals(label, changed.get("labels").get(0).asString());
        assertEquals(4, changed.get("rating").asInt());
        assertTrue(changed.get("liked").asBoolean() && changed.get("available").asBoolean() && changed.get("playable").asBoolean());
        assertTrue(data("GET", CATALOG, null).get("labels").toString().contains("\"quiet-%s\"".formatted(RUN)));

        // Songs whose files are gone stay listed as unavailable until deleted or cleaned.
        Files.createDirectories(AWAY);
        Files.move(MUSIC.resolve("Beta.mp3"), AWAY.resolve("Beta.mp3"));
        Files.move(MUSIC.resolve("Gamma.mp3"), AWAY.resolve("Gamma.mp3"));
        try {
            assertFalse(song("Gamma").get("available").asBoolean());
            refused(409, 2101, "DELETE", CATALOG + "/songs", "{\"ids\": [\"%s\", \"%s\"]}".formatted(beta, alpha));
            data("DELETE", CATALOG + "/songs", "{\"ids\": [\"%s\"]}".formatted(beta));
            assertNull(song("Beta"));
            assertTrue(data("POST", CATALOG + "/clean", null).get("deleted").asInt() >= 1);
            assertNull(song("Gamma"));
            assertTrue(song("Alpha").get("available").asBoolean());
        } finally {
            Files.move(AWAY.resolve("Beta.mp3"), MUSIC.resolve("Beta.mp3"));
            Files.move(AWAY.resolve("Gamma.mp3"), MUSIC.resolve("Gamma.mp3"));
        }
        data("POST", CATALOG + "/refresh", null);
        assertEquals(beta, song("Beta").get("id").asString());
        assertTrue(song("Gamma").get("available").asBoolean());

        data("DELETE", CATALOG + "/labels/" + label, null);
        assertFalse(data("GET", CATALOG, null).get("labels").toString().contains(label));
    }

    @Test
    void aLabelThatASmartListUsesIsNotDeleted() throws Exception {
        var label = data("POST", CATALOG + "/labels", "{\"name\": \"Used %s\"}".formatted(RUN)).get("id").asString();
        var list = data("POST", SMART, """
                {"name": "By label %s", "rule": {"any": [%s, {"not": {"field": "label", "operator": "in", "value": ["%s"]}}]}}"""
                .formatted(RUN, MINE, label)).get("id").asString();
        var inUse = refused(409, 2100, "DELETE", CATALOG + "/labels/" + label, null);
        assertTrue(inUse.contains("By label " + RUN));
        data("DELETE", SMART + "/" + list, null);
        data("DELETE", CATALOG + "/labels/" + label, null);
    }

    @Test
    void manualListIsCreatedReadRenamedGivenSongsAndDeleted() throws Exception {
        var alpha = song("Alpha").get("id").asString();
        var beta = song("Beta").get("id").asString();
        var list = data("POST", MANUAL, "{\"name\": \"Mix %s\", \"songs\": [\"%s\"]}".formatted(RUN, beta));
        var id = list.get("id").asString();
        assertEquals(List.of("Beta"), titles(list.get("songs")));
        assertTrue(data("GET", MANUAL, null).toString().contains("\"Mix %s\"".formatted(RUN)));
        assertEquals("Mix 2 " + RUN, data("PUT", MANUAL + "/" + id, "{\"name\": \"Mix 2 %s\", \"songs\": [\"%s\"]}".formatted(RUN, beta)).get("name").asString());
        data("POST", MANUAL + "/" + id + "/songs", "{\"songs\": [\"%s\", \"%s\"]}".formatted(alpha, beta));
        var read = data("GET", MANUAL + "/" + id, null);
        assertEquals("Mix 2 " + RUN, read.get("name").asString());
        assertEquals(List.of("Beta", "Alpha"), titles(read.get("songs")));
        data("DELETE", MANUAL + "/" + id, null);
        refused(404, 1200, "GET", MANUAL + "/" + id, null);
    }

    @Test
    void smartListIsPreviewedCreatedReadChangedAndDeleted() throws Exception {
        var body = """
                {"name": "Band One %s", "rule": {"all": [%s, {"field": "artist", "operator": "is", "value": "band one"}]},
                 "sort": {"field": "duration", "direction": "desc"}}""".formatted(RUN, MINE);
        assertEquals(List.of("Alpha", "Gamma"), titles(data("POST", SMART + "/preview", body)));
        var id = data("POST", SMART, body).get("id").asString();
        assertEquals(List.of("Alpha", "Gamma"), titles(data("GET", SMART + "/" + id, null).get("songs")));
        data("PUT", SMART + "/" + id, """
                {"name": "Long %s", "rule": {"all": [%s, {"field": "duration", "operator": "between", "value": [4, null]}]}}"""
                .formatted(RUN, MINE));
        var read = data("GET", SMART + "/" + id, null);
        assertEquals("Long " + RUN, read.get("name").asString());
        assertEquals(List.of("Beta"), titles(read.get("songs")));
        assertTrue(data("GET", SMART, null).toString().contains("\"Long %s\",\"supported\":true,\"songs\":1".formatted(RUN)));
        data("DELETE", SMART + "/" + id, null);
        refused(404, 1200, "GET", SMART + "/" + id, null);
    }

    @Test
    void smartListConditionsAndSortsFollowTheContract() throws Exception {
        // not, any, in, a folder and everything under it, an open between; sorts with a limit.
        assertEquals(List.of("Beta"), preview("{\"all\": [%s, {\"not\": {\"field\": \"artist\", \"operator\": \"is\", \"value\": \"BAND ONE\"}}]}".formatted(MINE), null));
        assertEquals(List.of("Gamma", "Beta"), preview("""
                {"all": [%s, {"any": [{"field": "duration", "operator": "between", "value": [null, 2]},
                 {"field": "artist", "operator": "in", "value": ["Nobody", "Band Two"]}]}]}""".formatted(MINE), "{\"field\": \"title\", \"direction\": \"desc\"}"));
        assertEquals(List.of("Alpha"), preview("{\"all\": [%s, {\"field\": \"folder\", \"operator\": \"is\", \"value\": \"local/rock\"}]}".formatted(MINE), null));
        assertEquals(3, preview("{\"all\": [%s, {\"field\": \"folder\", \"operator\": \"is\", \"value\": \"local\"}]}".formatted(MINE), null).size());
        var limited = "{\"name\": \"n\", \"rule\": %s, \"sort\": {\"field\": \"duration\", \"direction\": \"asc\"}, \"limit\": 2}".formatted(MINE);
        assertEquals(List.of("Gamma", "Alpha"), titles(data("POST", SMART + "/preview", limited)));

        // Rules and sorts outside the contract are refused.
        for (var rule : List.of("{\"all\": []}", "{\"field\": \"duration\", \"operator\": \"contains\", \"value\": \"2\"}",
                "{\"field\": \"rating\", \"operator\": \"between\", \"value\": [null, null]}", "{\"any\": [%s], \"field\": \"title\"}".formatted(MINE))) {
            assertTrue(refused(422, 1100, "POST", SMART + "/preview", "{\"name\": \"n\", \"rule\": %s}".formatted(rule)).contains("<rule>"));
        }
        assertTrue(refused(422, 1100, "POST", SMART, "{\"name\": \"n\", \"rule\": %s, \"sort\": {\"field\": \"color\", \"direction\": \"asc\"}}".formatted(MINE)).contains("<sort>"));
    }

    @Test
    void emptyAndWrongBodiesAreRefused() throws Exception {
        refused(422, 1100, "POST", CATALOG + "/labels", "");
        assertTrue(refused(422, 1100, "POST", CATALOG + "/labels", "{\"name\": \"n\", \"color\": \"red\"}").contains("<color>"));
        assertTrue(refused(422, 1100, "PUT", CATALOG + "/songs", "{}").contains("<ids>"));
        assertTrue(refused(422, 1100, "POST", MANUAL, "{}").contains("<name>"));
        assertTrue(refused(422, 1100, "POST", MANUAL, "{\"name\": \"n\", \"songs\": [\"not-a-song\"]}").contains("<songs>"));
        assertTrue(refused(422, 1100, "POST", SMART, "{\"name\": \"n\"}").contains("<rule>"));
    }

    /** The failure's message, once its status and code are checked. */
    private static String refused(int status, int code, String method, String path, String body) throws Exception {
        var response = TestApp.call(method, path, body);
        assertEquals(status, response.statusCode(), response.body());
        var json = TestApp.json(response);
        assertFalse(json.get("success").asBoolean());
        assertEquals(code, json.get("error").get("code").asInt());
        return json.get("error").get("message").asString();
    }

    /** The catalog entry of the song of this run with that first title word, or null. */
    private static JsonNode song(String word) throws Exception {
        return StreamSupport.stream(data("GET", CATALOG, null).get("songs").spliterator(), false)
                .filter(song -> song.get("title").asString().equals(word + " " + RUN))
                .findFirst().orElse(null);
    }

    private static List<String> preview(String rule, String sort) throws Exception {
        return titles(data("POST", SMART + "/preview", "{\"name\": \"n\", \"rule\": %s, \"sort\": %s}".formatted(rule, sort)));
    }

    private static List<String> titles(JsonNode songs) {
        return StreamSupport.stream(songs.spliterator(), false)
                .map(song -> song.get("title").asString().replace(" " + RUN, "")).toList();
    }
}
