package com.talnonex.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnonex.TestApp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingsTest {

    private static final String SETTINGS = "/v1/settings/application";

    @Test
    void savesTheSettingsTestsTheKeysAndReadsTheSystem() throws Exception {
        var before = TestApp.json(TestApp.call("GET", SETTINGS, null)).get("data").toString();
        var folder = Files.createDirectories(Path.of("target/settings-test")).toAbsolutePath().toString();
        // The keys of stubs/data/ai.json: the Anthropic one is good, the OpenAI one is not.
        var body = """
                {"anthropicApiKey": " sk-ant-talnonex-user-1 ", "openAiApiKey": "sk-unknown", "musicFolder": "%s",
                 "videoFolder": "%s", "localMusicFolder": "%s"}""".formatted(folder, folder, folder);
        try {
            assertEquals(200, TestApp.call("PUT", SETTINGS, body).statusCode());
            var saved = TestApp.json(TestApp.call("GET", SETTINGS, null)).get("data");
            assertEquals("sk-ant-talnonex-user-1", saved.get("anthropicApiKey").asString());
            assertEquals("sk-unknown", saved.get("openAiApiKey").asString());
            assertEquals(folder, saved.get("localMusicFolder").asString());

            assertTrue(TestApp.json(TestApp.call("POST", SETTINGS + "/ai/anthropic/test", null)).get("success").asBoolean());
            var refused = TestApp.json(TestApp.call("POST", SETTINGS + "/ai/openai/test", null));
            assertFalse(refused.get("success").asBoolean());
            assertTrue(refused.get("error").get("message").asString().contains("rechazado"));

            var sections = TestApp.json(TestApp.call("GET", SETTINGS + "/system", null)).get("data").get("sections");
            assertEquals("Hardware", sections.get(0).get("name").asString());
            assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()),
                    sections.get(0).get("values").get("Procesadores").asString());
            assertTrue(TestApp.json(TestApp.call("DELETE", SETTINGS + "/cache", null)).get("success").asBoolean());
        } finally {
            TestApp.call("PUT", SETTINGS, before);
        }
    }

    @Test
    void refusesAnUnknownProviderAndAMissingFolder() throws Exception {
        var provider = TestApp.call("POST", SETTINGS + "/ai/gemini/test", null);
        assertEquals(400, provider.statusCode());
        assertEquals(1101, TestApp.json(provider).get("error").get("code").asInt());

        var folder = TestApp.call("PUT", SETTINGS, "{\"videoFolder\": \"target/no-such-folder\"}");
        assertEquals(422, folder.statusCode());
        assertTrue(TestApp.json(folder).get("error").get("message").asString().contains("<videoFolder>"));
    }
}
