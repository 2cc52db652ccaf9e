package com.talnonex.ai;

import static com.talnonex.TestApp.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnonex.TestApp;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Jobs 13, 14 and 15 through the AI gateway stand-in, which answers from what it is sent: labels in
 * use found in a song's fields, a smart list built from the fields the request names, duplicates of
 * the same normalized title and artist. The songs' titles carry a word of this run.
 */
class AiJobsTest {

    private static final String RUN = "z" + Long.toString(System.nanoTime(), 36);
    private static final Path MUSIC = Path.of("target/ai-test/music").toAbsolutePath();
    private static final String GATEWAY = "https://ai.talnonex.test";
    private static final String LABELS = "/v1/ai/labels";
    private static final String DRAFT = "/v1/playlists/smart-lists/draft";
    private static final String DUPLICATES = "/v1/ai/duplicates";
    private static JsonNode settings;

    @BeforeAll
    static void songs() throws Exception {
        settings = data("GET", "/v1/settings/application", null);
        TestApp.mp3(MUSIC.resolve("anthem.mp3"), "Rock " + RUN + " Anthem", "Band One", 2);
        TestApp.mp3(MUSIC.resolve("slow.mp3"), "Slow " + RUN, "Rock " + RUN + " Trio", 2);
        TestApp.localMusic(MUSIC);
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        TestApp.call("PUT", "/v1/settings/application", settings.toString());
    }

    @Test
    void labelsAreSuggestedFromTheLabelsInUseThenAppliedAndDismissed() throws Exception {
        keys("sk-ant-talnonex-user-1", null);
        var name = "rock-" + RUN;
        var label = data("POST", "/v1/playlists/catalog/labels", "{\"name\": \"Rock %s\"}".formatted(RUN)).get("id").asString();
        data("POST", LABELS + "?provider=anthropic", null);
        var suggested = TestApp.until(LABELS, status -> !status.get("running").asBoolean()).get("suggestions").valueStream()
                .filter(suggestion -> suggestion.get("name").asString().equals(name)).toList();
        assertEquals(List.of("Rock " + RUN + " Anthem", "Slow " + RUN), suggested.stream().map(s -> s.get("title").asString()).sorted().toList());
        var anthem = song("Rock " + RUN + " Anthem").get("id").asString();
        var slow = song("Slow " + RUN).get("id").asString();

        data("POST", LABELS + "/apply", "{\"suggestions\": [{\"songId\": \"%s\", \"name\": \"%s\"}]}".formatted(anthem, name));
        data("POST", LABELS + "/dismiss", "{\"suggestions\": [{\"songId\": \"%s\", \"name\": \"%s\"}]}".formatted(slow, name));
        assertFalse(data("GET", LABELS, null).get("suggestions").toString().contains(name));
        assertEquals(List.of(label), song("Rock " + RUN + " Anthem").get("labels").valueStream().map(JsonNode::asString).toList());
        assertTrue(song("Slow " + RUN).get("labels").isEmpty());
        data("DELETE", "/v1/playlists/catalog/labels/" + label, null);
    }

    @Test
    void aSmartListDraftIsWrittenFromTheRequestAndSaved() throws Exception {
        keys(null, "sk-talnonex-user-1");
        data("POST", DRAFT + "?provider=openai", "{\"prompt\": \"title %s, without artist trio\"}".formatted(RUN));
        var draft = (ObjectNode) TestApp.until(DRAFT, status -> !status.get("running").asBoolean()).get("draft");
        assertEquals("title " + RUN + ", without artist trio", draft.get("prompt").asString());
        var list = data("POST", "/v1/playlists/smart-lists", draft.retain("name", "rule", "sort").toString());
        assertEquals(List.of("Rock " + RUN + " Anthem"), list.get("songs").valueStream().map(song -> song.get("title").asString()).toList());
        data("DELETE", "/v1/playlists/smart-lists/" + list.get("id").asString(), null);

        // An excluded range leaves out only the songs inside it: both songs last 2 seconds.
        data("POST", DRAFT + "?provider=openai", "{\"prompt\": \"title %s, without duration 3-30\"}".formatted(RUN));
        draft = (ObjectNode) TestApp.until(DRAFT, status -> !status.get("running").asBoolean()).get("draft");
        var kept = data("POST", "/v1/playlists/smart-lists/preview", draft.retain("name", "rule", "sort").toString());
        assertEquals(List.of("Rock " + RUN + " Anthem", "Slow " + RUN), kept.valueStream().map(song -> song.get("title").asString()).sorted().toList());
    }

    @Test
    void duplicatesOfAPlaylistAreGroupedAndAnExceptionHidesThemUntilDeleted() throws Exception {
        keys("sk-ant-talnonex-user-1", null);
        TestApp.signIn();
        // tnVid000007 is "Los Cometas - Aurora Sobre El Lago (Video Oficial)" of LosCometasVEVO.
        var body = "{\"title\": \"Dups %s\", \"description\": \"\", \"videoIds\": [\"tnVid000001\", \"tnVid000002\", \"tnVid000007\"]}".formatted(RUN);
        var id = TestApp.json(TestApp.call("POST", "https://www.googleapis.com/stub/playlists", body)).get("id").asString();
        data("POST", "/v1/songs/youtube/refresh", null);
        data("POST", DUPLICATES + "/" + id + "?provider=anthropic", null);
        assertEquals(List.of(List.of("tnVid000001", "tnVid000007")), groups(id));

        data("POST", DUPLICATES + "/exceptions", "{\"videoIds\": [\"tnVid000007\", \"tnVid000001\"]}");
        assertTrue(data("GET", DUPLICATES + "/exceptions", null).toString().contains("\"tnVid000001\""));
        data("POST", DUPLICATES + "/" + id + "?provider=anthropic", null);
        assertEquals(List.of(), groups(id));
        data("DELETE", DUPLICATES + "/exceptions/tnVid000001/tnVid000007", null);
        assertEquals(List.of(List.of("tnVid000001", "tnVid000007")), groups(id));
    }

    @Test
    void localSongsAreGroupedWithTheirVideos() throws Exception {
        keys(null, "sk-talnonex-user-1");
        TestApp.signIn();
        // Longer than the video, so the program leaves the pair to the model.
        TestApp.mp3(MUSIC.resolve("aurora.mp3"), "Aurora sobre el lago", "Los Cometas", 20);
        TestApp.localMusic(MUSIC);
        data("POST", DUPLICATES + "/local?provider=openai", null);
        var local = TestApp.until(DUPLICATES, status -> !status.get("local").get("running").asBoolean()).get("local");
        var group = local.get("result").get("groups").valueStream()
                .filter(found -> found.get("songs").toString().contains("aurora.mp3")).findFirst().orElseThrow();
        assertTrue(group.get("entries").valueStream().anyMatch(entry -> entry.get("item").get("videoId").asString().equals("tnVid000001")));
        assertEquals(List.of("ai"), group.get("sources").valueStream().map(JsonNode::asString).toList());
    }

    @Test
    void withoutAKeyNothingStartsAndARefusedKeyFails() throws Exception {
        keys(null, null);
        for (var start : List.of(LABELS, DUPLICATES + "/local", DRAFT)) {
            assertEquals(1801, refused(409, start + "?provider=openai", "{\"prompt\": \"title x\"}").get("code").asInt(), start);
        }
        keys(null, "sk-refused");
        data("POST", DRAFT + "?provider=openai", "{\"prompt\": \"title %s\"}".formatted(RUN));
        var failure = TestApp.until(DRAFT, status -> !status.get("running").asBoolean()).get("failure").asString();
        assertTrue(failure.contains("rechazado"), failure);
    }

    @Test
    void aSecondStartWhileOneRunsIsBusy() throws Exception {
        keys("sk-ant-talnonex-user-1", null);
        TestApp.call("POST", GATEWAY + "/stub/hold", null);
        try {
            data("POST", DRAFT + "?provider=anthropic", "{\"prompt\": \"title %s\"}".formatted(RUN));
            assertEquals(1202, refused(409, DRAFT + "?provider=anthropic", "{\"prompt\": \"title x\"}").get("code").asInt());
        } finally {
            TestApp.call("POST", GATEWAY + "/stub/release", null);
        }
        var draft = TestApp.until(DRAFT, status -> !status.get("running").asBoolean()).get("draft");
        assertEquals("title " + RUN, draft.get("prompt").asString());
    }

    /** The video ids of each group of a playlist's last analysis, once it has ended. */
    private static List<List<String>> groups(String playlist) throws Exception {
        var target = TestApp.until(DUPLICATES, status -> status.get("targets").valueStream()
                .anyMatch(found -> found.get("id").asString().equals(playlist) && !found.get("running").asBoolean()))
                .get("targets").valueStream().filter(found -> found.get("id").asString().equals(playlist)).findFirst().orElseThrow();
        return target.get("result").get("groups").valueStream().map(group -> group.get("entries").valueStream()
                .map(entry -> entry.get("item").get("videoId").asString()).sorted().toList()).toList();
    }

    /** Saves the AI keys given (null for none), the other settings kept. */
    private static void keys(String anthropic, String openAi) throws Exception {
        var current = (ObjectNode) data("GET", "/v1/settings/application", null);
        current.put("anthropicApiKey", anthropic).put("openAiApiKey", openAi);
        data("PUT", "/v1/settings/application", current.toString());
    }

    /** The failure's error, once its status is checked. */
    private static JsonNode refused(int status, String path, String body) throws Exception {
        var response = TestApp.call("POST", path, body);
        assertEquals(status, response.statusCode(), response.body());
        assertFalse(TestApp.json(response).get("success").asBoolean());
        return TestApp.json(response).get("error");
    }

    private static JsonNode song(String title) throws Exception {
        return data("GET", "/v1/playlists/catalog", null).get("songs").valueStream()
                .filter(song -> song.get("title").asString().equals(title)).findFirst().orElseThrow();
    }
}
