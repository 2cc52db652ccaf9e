package com.talnonex;

import static com.talnonex.TestApp.data;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class YouTubePlaylistsTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @Test
    void listsReadsAddsAVideoAndShowsTheChange() throws Exception {
        TestApp.signIn();
        var id = playlist("Pruebas de YouTube", "", List.of("tnVid000003", "tnVid000001"));
        assertTrue(ids(data("POST", "/v1/songs/youtube/refresh", null)).contains(id));
        assertTrue(ids(data("GET", "/v1/songs/youtube", null)).contains(id));
        assertEquals(List.of("tnVid000003", "tnVid000001"), videoIds(data("GET", "/v1/songs/youtube/" + id, null)));
        var used = data("GET", "/v1/songs/youtube/quota", null).get("used").asInt();

        assertEquals(200, TestApp.call("POST", "/v1/songs/youtube/%s/items".formatted(id), "{\"videoId\": \"tnVid000006\"}").statusCode());
        // A refresh reads the stand-in again: the video is there, last.
        assertEquals(List.of("tnVid000003", "tnVid000001", "tnVid000006"), videoIds(data("POST", "/v1/songs/youtube/%s/refresh".formatted(id), null)));
        var events = data("GET", "/v1/songs/youtube/%s/history".formatted(id), null).get("events");
        assertEquals("tnVid000006", events.get(0).get("videoId").asString());
        assertEquals("added", events.get(0).get("type").asString());
        assertTrue(data("GET", "/v1/songs/youtube/history", null).valueStream()
                .anyMatch(history -> history.get("playlistId").asString().equals(id) && history.get("events").asInt() == 1));
        var found = data("GET", "/v1/songs/youtube/search?q=viento%20norte", null).valueStream()
                .filter(result -> result.get("song").get("videoId").asString().equals("tnVid000006")).findFirst().orElseThrow();
        assertTrue(found.get("locations").valueStream().anyMatch(location -> location.get("playlistId").asString().equals(id)));
        // The insert (50) and its video lookup (1), then the refresh: playlist, items and videos.
        assertEquals(used + 54, data("GET", "/v1/songs/youtube/quota", null).get("used").asInt());

        // Rock has a custom cover on YouTube Music: a refresh saves the image the stand-in serves.
        data("POST", "/v1/songs/youtube/PLtnRock0001/refresh", null);
        var cover = CLIENT.send(HttpRequest.newBuilder(URI.create(TestApp.base() + "/v1/songs/youtube/PLtnRock0001/cover")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, cover.statusCode());
        var image = CLIENT.send(HttpRequest.newBuilder(URI.create("https://i.ytimg.com/pl_c/PLtnRock0001/studio_square_thumbnail.jpg")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(image.body(), cover.body());
    }

    @Test
    void readsEveryPageOfALongPlaylist() throws Exception {
        TestApp.signIn();
        var videos = IntStream.range(0, 60).mapToObj(i -> "tnVid00000" + (1 + i % 6)).toList();
        var id = playlist("Larga", "#omit", videos);
        data("POST", "/v1/songs/youtube/refresh", null);
        var items = data("GET", "/v1/songs/youtube/" + id, null).get("items");
        assertEquals(videos, videoIds(items));
        assertEquals(59, items.get(59).get("position").asInt());
        assertEquals(60, items.valueStream().map(item -> item.get("id").asString()).distinct().count());
    }

    @Test
    void answersNotFoundForAnUnknownPlaylist() throws Exception {
        TestApp.signIn();
        for (var call : new String[] {"GET /v1/songs/youtube/PLnoSuchList", "POST /v1/songs/youtube/PLnoSuchList/refresh",
                "GET /v1/songs/youtube/PLnoSuchList/cover"}) {
            var parts = call.split(" ");
            var response = TestApp.call(parts[0], parts[1], null);
            assertEquals(404, response.statusCode(), call);
            assertEquals(1200, TestApp.json(response).get("error").get("code").asInt(), call);
        }
    }

    /** A playlist of the signed-in user added on the YouTube stand-in; its id. */
    static String playlist(String title, String description, List<String> videoIds) throws Exception {
        var body = "{\"title\": \"%s\", \"description\": \"%s\", \"videoIds\": [\"%s\"]}"
                .formatted(title, description, String.join("\", \"", videoIds));
        var response = CLIENT.send(HttpRequest.newBuilder(URI.create("https://www.googleapis.com/stub/playlists"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return TestApp.json(response).get("id").asString();
    }

    private static List<String> ids(JsonNode playlists) {
        return playlists.valueStream().map(playlist -> playlist.get("id").asString()).toList();
    }

    /** The video ids of a playlist's items, or of the items given. */
    static List<String> videoIds(JsonNode playlistOrItems) {
        var items = playlistOrItems.has("items") ? playlistOrItems.get("items") : playlistOrItems;
        return items.valueStream().map(item -> item.get("videoId").asString()).toList();
    }
}
