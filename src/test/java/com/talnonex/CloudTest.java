package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnonex.contexts.ConfigContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Cloud sync between devices: programs started from the built jar, each with a home of its own
 * under target/cloud and a port of its own, linked to the Google stand-in's user through the cloud
 * stand-in. The program of TestApp stays unlinked, so the others' catalog is never pulled into it.
 */
class CloudTest {

    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String CLOUD = "https://cloud.talnonex.test/v1";
    private static final String PASSPHRASE = "{\"passphrase\": \"caballo grapa batería\"}";
    /** The device that writes, one that reads with the passphrase, and one that never has it. */
    private static final String FIRST = "http://127.0.0.1:7656/v1";
    private static final String SECOND = "http://127.0.0.1:7657/v1";
    private static final String THIRD = "http://127.0.0.1:7658/v1";
    private static final List<Process> PROGRAMS = new ArrayList<>();
    private static String owner;

    @BeforeAll
    static void start() throws Exception {
        var names = Map.of(FIRST, "Sobremesa", SECOND, "Portátil", THIRD, "Tableta");
        for (var base : List.of(FIRST, SECOND, THIRD)) {
            var home = Files.createDirectories(Path.of("target/cloud")).resolve(names.get(base) + System.currentTimeMillis());
            // The production conf of the jar, its port overridden by a system property.
            var port = base.replaceAll(".*:(\\d+)/v1", "$1");
            var builder = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Duser.home=" + home,
                    "-Dserver.port=" + port, "-jar", "target/talnonex-6.2.7.jar").redirectErrorStream(true)
                    .redirectOutput(Files.createDirectories(home).resolve("out.log").toFile());
            builder.environment().put("COMPUTERNAME", names.get(base));
            PROGRAMS.add(builder.start());
        }
        for (var base : List.of(FIRST, SECOND, THIRD)) {
            TestApp.until(base + "/app/status", data -> data != null);
        }
        owner = ownerToken();
    }

    @AfterAll
    static void stop() throws Exception {
        PROGRAMS.forEach(Process::destroy);
        for (var program : PROGRAMS) {
            program.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void syncsLabelsListsAndSecretsToASecondDeviceWithTheSamePassphrase() throws Exception {
        linked(FIRST);
        var status = data(TestApp.call("GET", FIRST + "/cloud", null));
        assertTrue(status.get("linked").asBoolean());
        assertEquals("Sobremesa", status.get("device").asString());
        assertEquals(200, TestApp.call("POST", FIRST + "/cloud/passphrase", PASSPHRASE).statusCode());
        var label = data(TestApp.call("POST", FIRST + "/playlists/catalog/labels", "{\"name\": \"Verano\"}")).get("id").asString();
        var manual = data(TestApp.call("POST", FIRST + "/playlists/manual-lists", "{\"name\": \"Para correr\"}")).get("id").asString();
        var smart = data(TestApp.call("POST", FIRST + "/playlists/smart-lists", "{\"name\": \"Del verano\", \"rule\": "
                + "{\"field\": \"label\", \"operator\": \"is\", \"value\": \"%s\"}}".formatted(label))).get("id").asString();
        var key = "sk-ant-" + UUID.randomUUID();
        TestApp.call("PUT", FIRST + "/settings/application", "{\"anthropicApiKey\": \"%s\"}".formatted(key));
        assertEquals(200, TestApp.call("POST", FIRST + "/cloud/sync", null).statusCode());
        TestApp.until(FIRST + "/cloud", data -> data.get("pending").asInt() == 0);

        linked(SECOND);
        assertEquals(200, TestApp.call("POST", SECOND + "/cloud/passphrase", PASSPHRASE).statusCode());
        assertEquals(key, data(TestApp.call("GET", SECOND + "/settings/application", null)).get("anthropicApiKey").asString());
        var labels = data(TestApp.call("GET", SECOND + "/playlists/catalog", null)).get("labels");
        assertTrue(labels.valueStream().anyMatch(l -> l.get("id").asString().equals(label) && l.get("name").asString().equals("verano")));
        assertTrue(TestApp.call("GET", SECOND + "/playlists/manual-lists", null).body().contains("\"id\":\"%s\",\"name\":\"Para correr\"".formatted(manual)));
        assertTrue(TestApp.call("GET", SECOND + "/playlists/smart-lists", null).body().contains("\"id\":\"%s\",\"name\":\"Del verano\"".formatted(smart)));

        // A change alone, with no call to sync: the watch sends it a few seconds later.
        TestApp.call("PUT", FIRST + "/playlists/catalog/labels/" + label, "{\"name\": \"Invierno\"}");
        TestApp.until(FIRST + "/cloud", data -> data.get("pending").asInt() == 0);
        TestApp.call("POST", SECOND + "/cloud/sync", null);
        TestApp.until(SECOND + "/playlists/catalog", data -> data.get("labels").toString().contains("\"name\":\"invierno\""));
    }

    @Test
    void refusesAWrongPassphraseAndReadsNoSecret() throws Exception {
        linked(FIRST);
        assertEquals(200, TestApp.call("POST", FIRST + "/cloud/passphrase", PASSPHRASE).statusCode());
        TestApp.call("PUT", FIRST + "/settings/application", "{\"anthropicApiKey\": \"sk-ant-%s\"}".formatted(UUID.randomUUID()));
        TestApp.call("POST", FIRST + "/cloud/sync", null);
        TestApp.until(FIRST + "/cloud", data -> data.get("pending").asInt() == 0);

        linked(THIRD);
        var refused = TestApp.call("POST", THIRD + "/cloud/passphrase", "{\"passphrase\": \"caballo grapa bateria\"}");
        assertEquals(403, refused.statusCode());
        var body = TestApp.json(refused);
        assertFalse(body.get("success").asBoolean());
        assertEquals(2003, body.get("error").get("code").asInt());
        var status = data(TestApp.call("GET", THIRD + "/cloud", null));
        assertTrue(status.get("passphraseCreated").asBoolean());
        assertFalse(status.get("unlocked").asBoolean());
        assertFalse(data(TestApp.call("GET", THIRD + "/settings/application", null)).has("anthropicApiKey"));
    }

    @Test
    void pullsEveryPageFromItsCursor() throws Exception {
        linked(THIRD);
        // Another device of the owner pushes 1,203 labels: three pages of the 500 that a pull asks for.
        var device = HttpRequest.newBuilder(URI.create(CLOUD + "/devices")).header("Authorization", "Bearer " + owner)
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"Otro\"}")).build();
        var token = data(CLIENT.send(device, HttpResponse.BodyHandlers.ofString())).get("token").asString();
        var records = new ArrayList<Map<String, Object>>();
        for (var i = 0; i < 1203; i++) {
            records.add(Map.of("collection", "labels", "id", "page-" + i, "data", Map.of("schemaVersion", 1, "name", "pagina-" + i),
                    "deleted", false, "modifiedAt", System.currentTimeMillis()));
        }
        var push = HttpRequest.newBuilder(URI.create(CLOUD + "/records")).header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("records", records)))).build();
        assertEquals(200, CLIENT.send(push, HttpResponse.BodyHandlers.discarding()).statusCode());

        assertEquals(200, TestApp.call("POST", THIRD + "/cloud/sync", null).statusCode());
        TestApp.until(THIRD + "/playlists/catalog", data -> data.get("labels").valueStream()
                .filter(l -> l.get("id").asString().startsWith("page-")).count() == 1203);
    }

    /** Links the device at base to the owner unless it already is. */
    private static void linked(String base) throws Exception {
        if (!data(TestApp.call("GET", base + "/cloud", null)).get("linked").asBoolean()) {
            assertEquals(200, TestApp.call("POST", base + "/cloud/device", "{\"ownerToken\": \"%s\"}".formatted(owner)).statusCode());
        }
    }

    /** The owner's Google access token, from a sign-in of the program's Google client at the stand-in. */
    private static String ownerToken() throws Exception {
        var google = new ConfigContext().google();
        var verifier = UUID.randomUUID() + "." + UUID.randomUUID();
        var challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        var redirect = "http://127.0.0.1/owner";
        var consent = CLIENT.send(HttpRequest.newBuilder(URI.create(("https://accounts.google.com/o/oauth2/v2/auth?client_id=%s"
                + "&redirect_uri=%s&response_type=code&scope=openid&code_challenge=%s&code_challenge_method=S256")
                .formatted(google.clientId(), redirect, challenge))).build(), HttpResponse.BodyHandlers.discarding());
        var code = consent.headers().firstValue("Location").orElseThrow().replaceAll(".*[?&]code=([^&]*).*", "$1");
        var token = HttpRequest.newBuilder(URI.create("https://oauth2.googleapis.com/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&client_id=%s&client_secret=%s&redirect_uri=%s&code_verifier=%s&code=%s"
                        .formatted(google.clientId(), google.clientSecret(), redirect, verifier, code))).build();
        return JSON.readTree(CLIENT.send(token, HttpResponse.BodyHandlers.ofString()).body()).get("access_token").asString();
    }

    private static JsonNode data(HttpResponse<String> response) {
        return TestApp.json(response).get("data");
    }
}
