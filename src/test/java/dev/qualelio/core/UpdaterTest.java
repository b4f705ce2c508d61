/*
 * Exercises the HeliosCore updater end to end through its `hcore update` commands. Each test
 * starts a local JDK HttpServer that answers from the served map by request path, signs manifests
 * that point back at it, writes their URLs into config.yml through TestServer.create, supplies the
 * plugins to be updated, and only then enables HeliosCore. A check or apply report can arrive
 * after the command returns, so awaitReport polls the console lines until the summary appears.
 * Assertions read the report text, the jars staged under plugins/update and the merged plugin
 * config.yml.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.qualelio.core.update.ManifestSigningService;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
    /**
     * Signs every manifest in manifest() and is also set as updater.signing-key, so signatures
     * match unless a test alters the signed bytes.
     */
    private static final String KEY = "test-signing-key";

    /**
     * A fresh server root for each test; HeliosCore's config.yml, plugin folders and
     * plugins/update all resolve under it.
     */
    @TempDir
    Path directory;
    HttpServer http;
    /**
     * Maps a request path to the exact body to serve; concurrent because handler threads read it
     * while the test thread puts entries, and a test may swap an entry between runs to change the
     * next download.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Stays null when a test fails before creating its server, which is why stop() checks it.
     */
    TestServer test;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 binds any free port; url() reads the real port back from getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, meaning no body; a known one gets 200 with
            // its exact byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
    }

    @AfterEach
    void stop() {
        if (test != null) {
            test.close();
        }
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        http.stop(0);
    }

    @Test
    void statusBeforeAnyRunAndDisabledUpdaterRefuses() throws Exception {
        // No config entries are given, so the updater keys come from the bundled config.yml
        // defaults, which this test expects to leave the updater disabled.
        test = TestServer.start(directory);
        String status = test.console("hcore update");
        assertTrue(status.contains("Ecosystem Updater") && status.contains("Summary: No update check has run yet."), status);
        String check = test.console("hcore update check");
        assertTrue(check.contains("Updater is disabled in config.yml"), check);
        assertFalse(check.contains("asynchronously"), check);
    }

    @Test
    void checkOffersOnlyNumericallyNewerVersions() throws Exception {
        // Uses create rather than start so that Demo and Old are loaded before HeliosCore enables.
        // supply gives Demo version 1.0.0, so 1.10.0 is newer. Old runs 1.10.0 against an offered
        // 1.9.2, which is older by number even though "1.9.2" sorts after "1.10.0" as text.
        test = TestServer.create(directory, updater(
                manifest("Demo", "1.10.0", "/demo.jar"), manifest("HeliosCore", "1.0.0", "/x.jar"), manifest("Old", "1.9.2", "/x.jar")));
        test.supply("Demo");
        // Loaded by hand because supply always writes version 1.0.0.
        test.server.enable(test.server.loadPlugin(new StringReader(
                "name: Old\nmain: " + TestServer.ProviderPlugin.class.getName() + "\nversion: 1.10.0\n")));
        test.enableHelios();

        String report = awaitReport("hcore update check");
        assertTrue(report.contains("Summary: Demo 1.0.0 -> 1.10.0 available; HeliosCore 1.0.0 is up to date; Old 1.10.0 is up to date"), report);
        assertTrue(report.contains("Updates: 1 available / 0 applied"), report);
        assertFalse(report.contains("restart"), report);
        // A check only reports, so nothing is staged; File.list returns null if plugins/update is
        // not a directory, which would fail here.
        assertEquals(0, directory.resolve("plugins/update").toFile().list().length);
    }

    @Test
    void tamperedManifestIsRejectedWithoutStoppingTheOthers() throws Exception {
        // Rewrites the body after it was signed, turning the version 1.10.0 into 9.0.0, so its
        // signature no longer matches KEY.
        String tampered = manifest("Demo", "1.10.0", "/demo.jar");
        served.put(tampered, new String(served.get(tampered), StandardCharsets.UTF_8)
                .replace("1.10.0", "9.0.0").getBytes(StandardCharsets.UTF_8));
        // The valid second manifest must still be processed; the expected summary puts the
        // rejection first, in the order the URLs are configured.
        test = TestServer.create(directory, updater(tampered, manifest("Demo", "1.2.0", "/demo.jar")));
        test.supply("Demo");
        test.enableHelios();

        String report = awaitReport("hcore update check");
        assertTrue(report.contains("Summary: manifest " + url(tampered) + " rejected: signature does not match; Demo 1.0.0 -> 1.2.0 available"), report);
        assertTrue(report.contains("Updates: 1 available / 0 applied"), report);
    }

    @Test
    void applyStagesTheJarAndAddsOnlyMissingConfigKeys() throws Exception {
        test = TestServer.create(directory, updater(manifest("Demo", "2.0.0", "/demo.jar")));
        test.supply("Demo");
        // The existing plugin config holds greeting: hi, while the downloaded jar's config.yml has
        // greeting, color and limits.max; the merge must keep hi and add the two missing values,
        // red and 5.
        Path config = directory.resolve("plugins/Demo/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "greeting: hi\n");
        byte[] jar = jar("greeting: hello\ncolor: red\nlimits:\n  max: 5\n");
        served.put("/demo.jar", jar);
        test.enableHelios();

        String report = awaitReport("hcore update apply");
        assertTrue(report.contains("Summary: Demo 2.0.0 staged"), report);
        assertTrue(report.contains("Config Keys Added: 2"), report);
        assertTrue(report.contains("A restart is required"), report);
        // The staged file is byte-for-byte the download, named after the plugin.
        assertArrayEquals(jar, Files.readAllBytes(directory.resolve("plugins/update/Demo.jar")));
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(config.toFile());
        assertEquals(List.of("hi", "red", 5), List.of(merged.get("greeting"), merged.get("color"), merged.get("limits.max")));
    }

    @Test
    void restagingReplacesTheWholeJarAndADownloadThatIsNoJarStagesNothing() throws Exception {
        test = TestServer.create(directory, updater(manifest("Demo", "2.0.0", "/demo.jar")));
        test.supply("Demo");
        test.enableHelios();
        Path staged = directory.resolve("plugins/update/Demo.jar");
        // 8000 random bits with seed 1, written in base 36, give about 1550 characters, so this
        // first jar is much larger than the next; the whole-file comparison later proves restaging
        // leaves no tail of the old jar.
        served.put("/demo.jar", jar("color: red\nnotes: " + new BigInteger(8000, new Random(1)).toString(36) + "\n"));
        assertTrue(awaitReport("hcore update apply").contains("Summary: Demo 2.0.0 staged"));
        byte[] smaller = jar("color: red\n");
        served.put("/demo.jar", smaller);
        assertTrue(awaitReport("hcore update apply").contains("Summary: Demo 2.0.0 staged"));
        assertArrayEquals(smaller, Files.readAllBytes(staged));

        // A body that is no zip archive must be rejected before staging: the earlier jar stays
        // unchanged and plugins/update holds nothing besides it.
        served.put("/demo.jar", "<html>not found</html>".getBytes(StandardCharsets.UTF_8));
        String report = awaitReport("hcore update apply");
        assertTrue(report.contains("Summary: manifest " + url("/Demo-2.0.0.manifest") + " rejected: zip END header not found"), report);
        assertArrayEquals(smaller, Files.readAllBytes(staged));
        assertEquals(List.of("Demo.jar"), List.of(staged.getParent().toFile().list()));
    }

    @Test
    void applyStagesNothingForAJarUnlikeTheManifestsSha256OrForAPluginConfigThatIsNotYaml() throws Exception {
        byte[] jar = jar("color: red\n");
        // The extra field starts with a comma to continue the JSON object and carries the hex
        // SHA-256 of these exact jar bytes.
        String manifest = manifest("Demo", "2.0.0", "/demo.jar",
                ", \"sha256\": \"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)) + "\"");
        test = TestServer.create(directory, updater(manifest));
        test.supply("Demo");
        Path config = directory.resolve("plugins/Demo/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "greeting: hi\n");
        test.enableHelios();

        // A different jar than the hashed one must fail the sha256 check.
        served.put("/demo.jar", jar("color: blue\n"));
        String report = awaitReport("hcore update apply");
        assertTrue(report.contains("Summary: manifest " + url(manifest) + " rejected: download does not match the manifest's sha256"), report);
        served.put("/demo.jar", jar);
        // The right jar again, but the plugin config now has an unclosed flow sequence and is not
        // valid YAML; the reason text is not pinned, only that the config is left untouched and
        // nothing is staged.
        Files.writeString(config, "greeting: hi\nfarewell: [bye\n");
        report = awaitReport("hcore update apply");
        assertTrue(report.contains("Summary: manifest " + url(manifest) + " rejected: "), report);
        assertEquals("greeting: hi\nfarewell: [bye\n", Files.readString(config));
        assertEquals(0, directory.resolve("plugins/update").toFile().list().length);

        // Restoring valid YAML shows neither failure left anything that blocks a later apply.
        Files.writeString(config, "greeting: hi\n");
        assertTrue(awaitReport("hcore update apply").contains("Summary: Demo 2.0.0 staged"));
    }

    @Test
    void scheduledRunEveryIntervalAppliesWhenAutoApplyIsOn() throws Exception {
        // Copied into a HashMap because updater returns an immutable Map.of.
        Map<String, Object> config = new HashMap<>(updater(manifest("Demo", "2.0.0", "/demo.jar")));
        config.put("updater.interval-minutes", 1);
        config.put("updater.auto-apply", true);
        served.put("/demo.jar", jar("color: red\n"));
        test = TestServer.create(directory, config);
        test.supply("Demo");
        test.enableHelios();

        // 90 s leaves room beyond one 1-minute interval for the scheduled run.
        long deadline = System.currentTimeMillis() + 90_000;
        // Polls the last report's source directly, since a scheduled run prints no command reply
        // to wait on.
        while (!test.helios.updater().lastReport().source().equals("scheduler")) {
            assertTrue(System.currentTimeMillis() < deadline, "no scheduled run within 90 s");
            Thread.sleep(250);
        }
        String status = test.console("hcore update status");
        assertTrue(status.contains("Source: scheduler") && status.contains("Mode: apply"), status);
        assertTrue(status.contains("Updates: 1 available / 1 applied"), status);
        assertTrue(Files.exists(directory.resolve("plugins/update/Demo.jar")));
    }

    /** Serves a manifest, with any further JSON fields given, signed with KEY at a path of its own and returns that path. */
    private String manifest(String plugin, String version, String jarPath, String... furtherFields) {
        // One path per plugin and version, e.g. Demo 2.0.0 gives /Demo-2.0.0.manifest, so a second
        // manifest for the same pair replaces the first in served.
        String path = "/" + plugin + "-" + version + ".manifest";
        // Built by plain concatenation, so plugin, version and path must contain no quotes or
        // backslashes.
        String json = "{\"plugin\": \"" + plugin + "\", \"version\": \"" + version + "\", \"download-url\": \"" + url(jarPath) + "\""
                + String.join("", furtherFields) + "}";
        served.put(path, new ManifestSigningService(KEY).createSignedManifest(json).getBytes(StandardCharsets.UTF_8));
        return path;
    }

    private String url(String path) {
        // The absolute URL that the updater fetches, using the port the HttpServer actually bound.
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private Map<String, Object> updater(String... manifests) {
        // Dotted keys that TestServer.create sets over the bundled defaults; manifest paths become
        // full URLs here.
        return Map.of("updater.enabled", true, "updater.signing-key", KEY,
                "updater.manifest-urls", List.of(manifests).stream().map(this::url).toList());
    }

    /**
     * A jar holding only a config.yml entry, enough for the updater's config merge.
     */
    private static byte[] jar(String config) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the JarOutputStream writes the zip central directory and END header; reading the
        // bytes before that would give an incomplete archive.
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new JarEntry("config.yml"));
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Runs the update command and returns what the console was sent until its report's summary, within 10 s. */
    private String awaitReport(String line) throws Exception {
        // The same live list that receives console messages, so counting its size first limits the
        // search to lines this command produced.
        List<String> messages = test.server.console().messages();
        int before = messages.size();
        test.console(line);
        long deadline = System.currentTimeMillis() + 10_000;
        // Report lines are indented by two spaces, so the summary is recognised by the "
        // Summary:" prefix.
        while (messages.subList(before, messages.size()).stream().noneMatch(message -> message.startsWith("  Summary:"))) {
            assertTrue(System.currentTimeMillis() < deadline, "no report: " + messages.subList(before, messages.size()));
            Thread.sleep(20);
        }
        // Runs an empty task through callSync before joining the lines, since callers also assert
        // report lines other than the summary.
        test.server.callSync(() -> null);
        return String.join("\n", messages.subList(before, messages.size()));
    }
}
