/*
 * Checks self-update by running the built jar as a separate process, each test using its own
 * copied folder with a lib link and its own home. publish sends the built jar to the release URL
 * under a chosen version, and optionally a digest. The first test checks that a start finds no
 * newer version, that a later publish makes one available, and that install ends the process and
 * relaunches it from a replaced jar. The second checks that an install with a test-given digest
 * fails and leaves the jar and its folder untouched. In finally, each test stops every process
 * whose command line names its jar.
 */
package com.talnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Updates install only over the production jar, so these run a copy of the built jar (port 7654). */
class UpdatesTest {

    /**
     * The built jar's name carries 6.2.7, the version the first test publishes as the running one.
     */
    private static final Path BUILT = Path.of("target/talnonex-6.2.7.jar");
    private static final String APP = "http://127.0.0.1:7654/v1";

    @Test
    void installsANewerVersionAndStartsAgainFromTheReplacedJar() throws Exception {
        // Each copy goes into its own folder, named after the test plus the current milliseconds.
        var jar = copy("job");
        try {
            // Publishing the running version first means the check at start finds nothing newer.
            publish("6.2.7", null);
            var first = start(jar);
            // The check at start finds the running version.
            var status = TestApp.until(APP + "/updates", data -> data.has("checkedAt"));
            assertEquals("6.2.7", status.get("latest").asString());
            assertFalse(status.get("available").asBoolean());
            publish("6.2.8", null);
            var check = TestApp.json(TestApp.call("POST", APP + "/updates/check", null)).get("data");
            assertEquals("6.2.8", check.get("latest").asString());
            assertTrue(check.get("available").asBoolean());
            // The file key identifies the file itself, so a jar replaced at the same path gets a
            // different key.
            var before = Files.readAttributes(jar, BasicFileAttributes.class).fileKey();
            assertEquals(200, TestApp.call("POST", APP + "/updates/install", null).statusCode());
            // Install ends the first process; its replacement is then found on the same port.
            assertTrue(first.waitFor(30, TimeUnit.SECONDS));
            // until keeps asking while the relaunched program is not yet listening.
            assertEquals("production", TestApp.until(APP + "/app/status", data -> data != null).get("environment").asString());
            assertNotEquals(before, Files.readAttributes(jar, BasicFileAttributes.class).fileKey());
            // The relaunch must run from the same path, so some process command line ends with
            // "-jar" and this jar.
            assertTrue(running(jar).anyMatch(process -> process.info().commandLine().orElse("").endsWith("-jar " + jar)));
        } finally {
            stop(jar);
        }
    }

    @Test
    void refusesADownloadWhoseDigestDoesNotMatch() throws Exception {
        var jar = copy("digest");
        try {
            start(jar);
            // The digest is given here, and the install is expected to answer 500 with a message
            // mentioning checksum.
            publish("6.2.9", "0".repeat(64));
            var before = Files.readAttributes(jar, BasicFileAttributes.class);
            var install = TestApp.call("POST", APP + "/updates/install", null);
            assertEquals(500, install.statusCode());
            assertTrue(TestApp.json(install).get("error").get("message").asString().contains("checksum"));
            var after = Files.readAttributes(jar, BasicFileAttributes.class);
            // An unchanged key and modification time show the jar was neither replaced nor
            // rewritten, and no ".update" file is left beside it.
            assertEquals(before.fileKey(), after.fileKey());
            assertEquals(before.lastModifiedTime(), after.lastModifiedTime());
            assertFalse(Files.exists(jar.resolveSibling(jar.getFileName() + ".update")));
        } finally {
            stop(jar);
        }
    }

    /** The R2 stand-in publishes version with the built jar, and sha in place of its digest when given. */
    private static void publish(String version, String sha) throws Exception {
        // The sha parameter is added only when a digest is given.
        var url = "https://updates.talnonex.test/talnonex.jar?version=%s%s".formatted(version, sha == null ? "" : "&sha=" + sha);
        // Every published version carries the same built bytes; only the version label differs.
        var request = HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofFile(BUILT)).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    private static Path copy(String name) throws Exception {
        var folder = Files.createDirectories(Path.of("target/updates", name + System.currentTimeMillis()).toAbsolutePath());
        // The copy gets a link to the same lib folder that sits beside the built jar.
        Files.createSymbolicLink(folder.resolve("lib"), BUILT.toAbsolutePath().resolveSibling("lib"));
        return Files.copy(BUILT, folder.resolve(BUILT.getFileName()));
    }

    private static Process start(Path jar) throws Exception {
        // Runs with the same java command as this test JVM, from the jar's folder, with all output
        // sent to out.log there.
        var builder = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-jar", jar.toString())
                .directory(jar.getParent().toFile()).redirectErrorStream(true).redirectOutput(jar.resolveSibling("out.log").toFile());
        // Through the environment, so the start after an install keeps this home too.
        builder.environment().merge("JAVA_TOOL_OPTIONS", " -Duser.home=" + jar.resolveSibling("home"), String::concat);
        var process = builder.start();
        // Returns only once the program answers on its status route, within until's 90 seconds.
        TestApp.until(APP + "/app/status", data -> data != null);
        return process;
    }

    /** The processes started from jar: the program, and the installer on its way. */
    private static Stream<ProcessHandle> running(Path jar) {
        // Matches the jar path anywhere in the command line; a process whose command line cannot
        // be read counts as an empty string.
        return ProcessHandle.allProcesses().filter(process -> process.info().commandLine().orElse("").contains(jar.toString()));
    }

    private static void stop(Path jar) throws Exception {
        // toList takes a snapshot before any process is destroyed; each is then given 30 seconds
        // to exit, and get throws on timeout.
        for (var process : running(jar).toList()) {
            process.destroy();
            process.onExit().get(30, TimeUnit.SECONDS);
        }
    }
}
