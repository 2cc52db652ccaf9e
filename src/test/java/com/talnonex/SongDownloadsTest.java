/*
 * Drives the song-download sync through /v1/downloads/songs on the shared program. Setup points
 * the music folder at target/music and waits for the media tools. Each test then creates playlists
 * with YouTubePlaylistsTest.playlist, starts a sync and polls its status. It checks the
 * per-playlist counts, the MP3 files and their tags read by ffprobe, the lines logged by the open
 * and show routes, and the removal of a song dropped from its playlist. It also checks a per-video
 * failure and the integrity check. Tests share the folder and the seeded playlists, so files
 * written by one sync are still there for the next.
 */
package com.talnonex;

import static com.talnonex.TestApp.data;
import static com.talnonex.YouTubePlaylistsTest.playlist;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Job 6: the account's genre playlists synced into MP3 files, fetched by the yt-dlp stand-in from
 * the YouTube stand-in and encoded and tagged by Debian's ffmpeg. Every sync takes every genre
 * playlist of the shared stand-in (the seeded Rock and Pop among them); only missing songs are
 * downloaded again.
 */
class SongDownloadsTest {

    /**
     * Absolute so the setting does not depend on the program's working directory, and so
     * recorded() can match the logged folder path exactly.
     */
    private static final Path MUSIC = Path.of("target/music").toAbsolutePath();
    private static final String SONGS = "/v1/downloads/songs";
    /** The session that the YouTube Music stand-in knows, for removing items and playlists. */
    private static final String SESSION = "{\"cookie\": \"SID=g.a000tnLuciaFerrerSid0001; HSID=AtnLuciaHsid01; "
            + "SAPISID=tnLuciaSapisid/A0001; __Secure-3PAPISID=tnLuciaSapisid/A0001\"}";

    @BeforeAll
    static void musicFolderAndMediaTools() throws Exception {
        Files.createDirectories(MUSIC);
        // The whole settings object is read and sent back with only musicFolder changed, so the
        // PUT keeps every other setting.
        var settings = (ObjectNode) data("GET", "/v1/settings/application", null);
        data("PUT", "/v1/settings/application", settings.put("musicFolder", MUSIC.toString()).toString());
        // Waits only for every tool to be installed, not idle; a sync started earlier would fail
        // without them.
        await("/v1/settings/media-tools", tools -> tools.valueStream().allMatch(tool -> tool.get("installed").asBoolean()));
    }

    @Test
    void syncsAPlaylistIntoTaggedFilesOpensThemAndDropsARemovedSong() throws Exception {
        TestApp.signIn();
        var id = playlist("Descargas de pruebas", "", List.of("tnVid000006", "tnVid000004"));
        // data asserts 200, so this start must succeed; the immediate second POST is then refused
        // while the sync runs.
        data("POST", SONGS, null);
        var busy = TestApp.call("POST", SONGS, null);
        assertEquals(409, busy.statusCode());
        assertEquals(1202, TestApp.json(busy).get("error").get("code").asInt());
        var status = await(SONGS, sync -> !sync.get("running").asBoolean());
        // Folder named after the playlist title, 2 songs, 2 downloaded, 0 missing.
        assertEquals("Descargas de pruebas 2 2 0", summary(status, id));

        // Songs come back in playlist order, so index 0 is tnVid000006 and index 1 is tnVid000004,
        // each file named after the song's title.
        var songs = data("GET", SONGS + "/" + id, null).get("songs");
        assertEquals("Viento del norte.mp3", songs.get(0).get("file").asString());
        assertEquals("Ritmo del puerto.mp3", songs.get(1).get("file").asString());
        assertTrue(songs.get(1).get("exists").asBoolean() && songs.get(1).get("details").get("cover").asBoolean());
        var folder = MUSIC.resolve("Descargas de pruebas");
        // ffprobe prints JSON holding the format tags, each stream's codec and its attached_pic
        // flag, which is read with a fresh mapper.
        var probe = JsonMapper.builder().build().readTree(new String(new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format_tags:stream=codec_name:stream_disposition=attached_pic", "-of", "json", folder.resolve("Viento del norte.mp3").toString())
                .start().getInputStream().readAllBytes()));
        var tags = probe.get("format").get("tags");
        // The track tag is 1 because the song is the playlist's first, and the CVID tag carries
        // the video id.
        assertEquals("Viento del norte|Marta Ríos|Descargas de pruebas|1|tnVid000006", String.join("|", tags.get("title").asString(),
                tags.get("artist").asString(), tags.get("album").asString(), tags.get("track").asString(), tags.get("CVID").asString()));
        assertEquals("mp3", probe.get("streams").get(0).get("codec_name").asString());
        // The second stream is the embedded cover, flagged as an attached picture.
        assertEquals(1, probe.get("streams").get(1).get("disposition").get("attached_pic").asInt());

        // These three calls should log, in turn, the music folder, the playlist folder and a
        // "/select, " line naming the song file.
        data("POST", SONGS + "/open", null);
        data("POST", SONGS + "/" + id + "/open", null);
        data("POST", SONGS + "/" + id + "/songs/tnVid000004/show", null);
        assertTrue(recorded(MUSIC.toString()) && recorded(folder.toString())
                && recorded("/select, " + folder.resolve("Ritmo del puerto.mp3")));

        // The song leaves the playlist on YouTube Music: the next sync removes its file.
        data("PUT", "/v1/youtube-music/session", SESSION);
        // Index 1 is the second song; the DELETE route needs the playlist item's own id rather
        // than the video id.
        var item = data("GET", "/v1/songs/youtube/" + id, null).get("items").get(1).get("id").asString();
        data("DELETE", "/v1/youtube-music/playlists/%s/items/%s".formatted(id, item), null);
        // After the removal the playlist holds 1 song, 1 downloaded and none missing, and its file
        // is gone while the other remains.
        assertEquals("Descargas de pruebas 1 1 0", summary(sync(), id));
        assertFalse(Files.exists(folder.resolve("Ritmo del puerto.mp3")));
        assertTrue(Files.exists(folder.resolve("Viento del norte.mp3")));
        // Removes the playlist this test created, sending its title and its item count after the
        // removal.
        data("DELETE", "/v1/youtube-music/playlists/" + id, "{\"title\": \"Descargas de pruebas\", \"itemCount\": 1}");
    }

    @Test
    void listsAVideoTheStandInCannotServeAsAFailureAndWritesTheRest() throws Exception {
        TestApp.signIn();
        // tnVid000008 is listed by the Data API, but its watch page refuses it, so yt-dlp fails.
        var id = playlist("Fallos de pruebas", "", List.of("tnVid000008", "tnVid000001"));
        var status = sync();
        // The failures list covers every playlist, so it is filtered by video id; path() keeps an
        // entry without videoId from throwing on null.
        var failure = status.get("failures").valueStream()
                .filter(found -> found.path("videoId").asString().equals("tnVid000008")).findFirst().orElseThrow();
        assertEquals(id, failure.get("playlistId").asString());
        assertTrue(failure.get("reason").asString()
                .endsWith("tnVid000008: Video unavailable. The uploader has not made this video available in your country"));
        // 2 songs, only 1 written, and the failed video counted as missing.
        assertEquals("Fallos de pruebas 2 1 1", summary(status, id));
        assertTrue(Files.isRegularFile(MUSIC.resolve("Fallos de pruebas/Aurora sobre el lago.mp3")));

        data("PUT", "/v1/youtube-music/session", SESSION);
        data("DELETE", "/v1/youtube-music/playlists/" + id, "{\"title\": \"Fallos de pruebas\", \"itemCount\": 2}");
    }

    @Test
    void theCheckSkipsAFileRemovedByHandAndReportsAnUnreadableOne() throws Exception {
        TestApp.signIn();
        // Syncs first so that both Pop files exist before one is deleted and the other is
        // overwritten with text.
        sync();
        // The seeded Pop playlist: tnVid000003 and tnVid000004.
        var pop = MUSIC.resolve("Pop");
        Files.delete(pop.resolve("Noche de verano.mp3"));
        Files.writeString(pop.resolve("Ritmo del puerto.mp3"), "no es audio");
        data("POST", SONGS + "/check", null);
        var status = await(SONGS, sync -> !sync.get("checking").asBoolean());

        // Only the overwritten, unreadable file is reported as an issue; the deleted one is not.
        // Both count as missing: 2 songs, 1 downloaded, 1 missing.
        var issues = status.get("integrity").get("issues").valueStream()
                .filter(issue -> issue.get("playlistId").asString().equals("PLtnPop00001")).toList();
        assertEquals(1, issues.size());
        assertEquals("tnVid000004", issues.getFirst().get("videoId").asString());
        assertEquals("Pop 2 1 1", summary(status, "PLtnPop00001"));
        // Song 0 is tnVid000003, whose file was deleted above.
        assertFalse(data("GET", SONGS + "/PLtnPop00001", null).get("songs").get(0).get("exists").asBoolean());
        // The next sync downloads both again.
        Files.delete(pop.resolve("Ritmo del puerto.mp3"));
    }

    /** Starts a sync and waits for its end; the status then. */
    private static JsonNode sync() throws Exception {
        // data asserts 200, so a sync still running from an earlier call fails here with the 409
        // body as its message.
        data("POST", SONGS, null);
        return await(SONGS, status -> !status.get("running").asBoolean());
    }

    /** A playlist's folder and its counts of songs, downloaded and missing in the sync status. */
    private static String summary(JsonNode status, String id) {
        // orElseThrow fails the test when the status has no entry for the playlist.
        var playlist = status.get("playlists").valueStream()
                .filter(found -> found.get("playlistId").asString().equals(id)).findFirst().orElseThrow();
        return "%s %d %d %d".formatted(playlist.get("folder").asString(), playlist.get("songs").asInt(),
                playlist.get("downloaded").asInt(), playlist.get("missing").asInt());
    }

    /** The data of GET path once done accepts it: a first sync downloads every seeded song, slowly here. */
    private static JsonNode await(String path, Predicate<JsonNode> done) throws Exception {
        // 600 polls at 500 ms allow up to five minutes, longer than TestApp.until's 90 seconds,
        // since a first sync downloads every seeded song.
        for (var i = 0; i < 600; i++) {
            var data = data("GET", path, null);
            if (done.test(data)) {
                return data;
            }
            Thread.sleep(500);
        }
        // fail always throws; the return only gives the method its JsonNode type.
        return fail("GET %s did not reach the awaited state".formatted(path));
    }

    /** Whether the Explorer stand-in recorded the line; it is started without waiting. */
    private static boolean recorded(String line) throws Exception {
        var log = Path.of("target/stubs/explorer.log");
        // 50 tries at 100 ms wait about five seconds, and a log not yet written counts as not
        // recorded. Returning false leaves the failure to the caller's assertTrue.
        for (var i = 0; i < 50; i++) {
            if (Files.exists(log) && Files.readAllLines(log).contains(line)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
