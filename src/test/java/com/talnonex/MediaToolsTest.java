/*
 * Checks the media-tools settings route against the program that TestApp starts. Each test first
 * waits until startup has installed every tool and none is busy. It then publishes a release as
 * JSON to the release URL, asks for an update and polls until the tools are idle again. The first
 * test expects the deno entry to report the new tag and its executable to run. The second expects
 * a release carrying a test-given digest to be refused, the installed file to stay untouched and a
 * second update while busy to get 409. ready() does the waiting and deno() picks the entry by its
 * id.
 */
package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnonex.domain.constants.AppConstants;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class MediaToolsTest {

    private static final String TOOLS = "/v1/settings/media-tools";
    private static final String DENO_RELEASES = "https://api.github.com/repos/denoland/deno/releases";

    @Test
    void installsTheToolsAtStartAndUpdatesToANewRelease() throws Exception {
        ready();
        // The millisecond suffix makes the tag differ on every run, so the update always finds a
        // release other than the installed one.
        var tag = "v2.7.%d".formatted(System.currentTimeMillis());
        // TestApp.call sends a URL containing "://" as it is, so this body becomes the release
        // that the program's update then finds.
        TestApp.call("POST", DENO_RELEASES, "{\"tag_name\":\"%s\"}".formatted(tag));
        assertEquals(200, TestApp.call("POST", TOOLS + "/update", null).statusCode());
        // Only the first tool's busy flag is polled here, while deno() then finds the entry by id
        // wherever it sits in the list.
        var deno = deno(TestApp.until(TOOLS, data -> !data.get(0).get("busy").asBoolean()));
        assertEquals(tag, deno.get("release").asString());
        assertFalse(deno.get("updateAvailable").asBoolean());
        // The program wrote the tool, and it runs here.
        var run = new ProcessBuilder(AppConstants.HOME_DIR.resolve("tools/deno.exe").toString(), "--version").start();
        assertEquals(0, run.waitFor());
    }

    @Test
    void refusesADownloadWhoseDigestDoesNotMatchAndAnUpdateWhileBusy() throws Exception {
        // ready() also waits for no tool to be busy, so this test's first update is not refused by
        // work left over from startup.
        var before = deno(ready()).get("release").asString();
        var file = AppConstants.HOME_DIR.resolve("tools/deno.exe");
        // Taken before the update so the end can prove that the refused download never rewrote the
        // file.
        var written = Files.getLastModifiedTime(file);
        TestApp.call("POST", DENO_RELEASES, "{\"tag_name\":\"v9.9.9\",\"digest\":\"%s\"}".formatted("0".repeat(64)));
        assertEquals(200, TestApp.call("POST", TOOLS + "/update", null).statusCode());
        // Sent right after the first request returned 200, while that update still runs, which is
        // why 409 with error code 1202 is expected.
        var busy = TestApp.call("POST", TOOLS + "/update", null);
        assertEquals(409, busy.statusCode());
        assertEquals(1202, TestApp.json(busy).get("error").get("code").asInt());
        // Three refused attempts, ten seconds apart.
        var deno = deno(TestApp.until(TOOLS, data -> !data.get(0).get("busy").asBoolean()));
        assertEquals(before, deno.get("release").asString());
        // The refused tag still shows as latest while release keeps the old value, so
        // updateAvailable stays true.
        assertEquals("v9.9.9", deno.get("latest").asString());
        assertTrue(deno.get("updateAvailable").asBoolean());
        assertEquals(written, Files.getLastModifiedTime(file));
    }

    /** The list once the start has installed every tool and nothing runs. */
    private static JsonNode ready() throws Exception {
        // The &= folds every tool into one flag, so a single uninstalled or busy tool keeps the
        // polling going; an empty list counts as ready at once.
        return TestApp.until(TOOLS, data -> {
            var ready = true;
            for (var tool : data) {
                ready &= tool.get("installed").asBoolean() && !tool.get("busy").asBoolean();
            }
            return ready;
        });
    }

    /**
     * Throws an AssertionError carrying the whole list, so a missing deno entry fails the test
     * with what the route returned.
     */
    private static JsonNode deno(JsonNode data) {
        for (var tool : data) {
            if (tool.get("id").asString().equals("deno")) {
                return tool;
            }
        }
        throw new AssertionError("no deno in " + data);
    }
}
