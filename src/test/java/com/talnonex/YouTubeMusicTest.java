package com.talnonex;

import static com.talnonex.TestApp.data;
import static com.talnonex.YouTubePlaylistsTest.videoIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class YouTubeMusicTest {

    /** The session that the YouTube Music stand-in knows (stubs/data/youtube-music.json). */
    private static final String SESSION = "{\"cookie\": \"SID=g.a000tnLuciaFerrerSid0001; HSID=AtnLuciaHsid01; "
            + "SAPISID=tnLuciaSapisid/A0001; __Secure-3PAPISID=tnLuciaSapisid/A0001\"}";

    @Test
    void editsPlaylistsThroughTheSession() throws Exception {
        TestApp.signIn();
        assertEquals("Lucía Ferrer", data("PUT", "/v1/youtube-music/session", SESSION).get("account").get("name").asString());
        assertEquals("@luciaferrer", data("GET", "/v1/youtube-music/session", null).get("account").get("handle").asString());

        var id = data("POST", "/v1/youtube-music/playlists", "{\"title\": \"Lista de pruebas\", \"description\": \"Hecha aquí\"}").get("id").asString();
        var target = data("POST", "/v1/youtube-music/playlists", "{\"title\": \"Destino de pruebas\"}").get("id").asString();
        var added = data("POST", "/v1/youtube-music/playlists/%s/items".formatted(id), "{\"videoIds\": [\"tnVid000002\", \"tnVid000004\"]}");
        assertEquals(List.of("tnVid000002", "tnVid000004"), videoIds(added));
        var first = added.get("items").get(0).get("id").asString();
        var second = added.get("items").get(1).get("id").asString();

        data("POST", "/v1/youtube-music/playlists/%s/items/%s/reorder".formatted(id, second), "{\"beforeItemId\": \"%s\"}".formatted(first));
        assertEquals(List.of("tnVid000004", "tnVid000002"), videoIds(read(id)));
        data("POST", "/v1/songs/youtube/%s/items/%s/move".formatted(id, second), "{\"targetPlaylistId\": \"%s\"}".formatted(target));
        assertEquals(List.of("tnVid000004"), videoIds(read(target)));
        assertEquals(List.of("tnVid000002"), videoIds(read(id)));
        data("DELETE", "/v1/youtube-music/playlists/%s/items/%s".formatted(id, first), null);
        assertEquals(List.of(), videoIds(read(id)));

        data("PUT", "/v1/youtube-music/playlists/" + id,
                "{\"currentTitle\": \"Lista de pruebas\", \"currentDescription\": \"Hecha aquí\", \"title\": \"Lista renombrada\"}");
        assertEquals("Lista renombrada", read(id).get("playlist").get("title").asString());

        data("DELETE", "/v1/youtube-music/playlists/" + id, "{\"title\": \"Lista renombrada\", \"itemCount\": 0}");
        data("DELETE", "/v1/youtube-music/playlists/" + target, "{\"title\": \"Destino de pruebas\", \"itemCount\": 1}");
        var ids = data("POST", "/v1/songs/youtube/refresh", null).valueStream().map(playlist -> playlist.get("id").asString()).toList();
        assertFalse(ids.contains(id) || ids.contains(target));

        data("DELETE", "/v1/youtube-music/session", null);
        assertFalse(data("GET", "/v1/youtube-music/session", null).get("present").asBoolean());
    }

    @Test
    void refusesASessionTheServiceDoesNotKnow() throws Exception {
        data("DELETE", "/v1/youtube-music/session", null);
        var refused = TestApp.call("PUT", "/v1/youtube-music/session", "{\"cookie\": \"SID=ajena; SAPISID=ajeno/B0002\"}");
        assertEquals(401, refused.statusCode());
        assertEquals(1607, TestApp.json(refused).get("error").get("code").asInt());
        assertFalse(data("GET", "/v1/youtube-music/session", null).get("present").asBoolean());
    }

    @Test
    void readsEveryContinuationPageOfALongPlaylist() throws Exception {
        TestApp.signIn();
        data("PUT", "/v1/youtube-music/session", SESSION);
        // 120 entries of four videos: the last one is on YouTube Music's second page, and matching
        // it needs every repetition of its video.
        var id = YouTubePlaylistsTest.playlist("Larga de pruebas", "", IntStream.range(0, 120).mapToObj(i -> "tnVid00000" + (1 + i % 4)).toList());
        data("POST", "/v1/songs/youtube/refresh", null);
        var last = read(id).get("items").get(119).get("id").asString();
        var left = data("DELETE", "/v1/youtube-music/playlists/%s/items".formatted(id), "{\"itemIds\": [\"%s\"]}".formatted(last));
        assertEquals(119, left.get("items").size());
        assertTrue(left.get("items").valueStream().noneMatch(item -> item.get("id").asString().equals(last)));
        data("DELETE", "/v1/youtube-music/playlists/" + id, "{\"title\": \"Larga de pruebas\", \"itemCount\": 119}");
    }

    /** The playlist as the stand-in holds it now. */
    private static JsonNode read(String id) throws Exception {
        return data("POST", "/v1/songs/youtube/%s/refresh".formatted(id), null);
    }
}
