/*
 * Calls the core's framework services directly on the running plugin instead of through commands:
 * config files, cooldowns, locale bundles, the log service, telemetry and the service lookup
 * helpers. Each test starts a server in the temp folder, sometimes with config overrides, and
 * reads results back through the same service objects or from files the services write under the
 * plugin folder. Waits on background work are bounded: a polling loop for the log file and a
 * future with a timeout for the telemetry post. The telemetry test runs a small JDK HTTP server as
 * the remote endpoint and stops it in finally.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dev.qualelio.core.api.CoreServices;
import dev.qualelio.core.api.config.ConfigService;
import dev.qualelio.core.api.cooldown.CooldownService;
import dev.qualelio.core.api.dashboard.DashboardConfigField;
import dev.qualelio.core.api.dashboard.DashboardContributor;
import dev.qualelio.core.api.locale.LocaleService;
import dev.qualelio.core.api.telemetry.TelemetryContributor;
import dev.qualelio.core.api.telemetry.TelemetrySnapshot;
import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.config.JsonConfigFile;
import dev.qualelio.core.config.YamlConfigFile;
import dev.qualelio.core.logging.LogEntry;
import dev.qualelio.core.logging.LogService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class FrameworkServicesTest {
    @TempDir
    Path directory;

    @Test
    void configServiceLoadsSavesAndReloadsYamlAndJsonFiles() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            ConfigService configs = test.helios.configs();
            YamlConfigFile yaml = configs.loadYaml("shop/settings.yml", false);
            yaml.configuration().set("prices.apple", 3);
            yaml.save();
            JsonConfigFile json = configs.loadJson("shop/state.json", false);
            json.root().addProperty("opened", true);
            json.save();
            // The saved YAML is edited on disk behind the service's back, so reloadAll has a
            // change to pick up.
            Path yamlFile = configs.resolve("shop/settings.yml");
            Files.writeString(yamlFile, Files.readString(yamlFile).replace("apple: 3", "apple: 4"));

            configs.reloadAll();
            assertEquals(4, configs.findYaml("shop/settings.yml").orElseThrow().configuration().getInt("prices.apple", 0));
            assertTrue(configs.findJson("shop/state.json").orElseThrow().root().get("opened").getAsBoolean());
            // loadedFiles holds config.yml plus both new files, in this order.
            assertEquals(List.of("config.yml", "shop/settings.yml", "shop/state.json"), List.copyOf(configs.loadedFiles()));
            // Malformed JSON makes reload throw IllegalStateException.
            Files.writeString(configs.resolve("shop/state.json"), "{ broken");
            assertThrows(IllegalStateException.class, json::reload);
        }
    }

    @Test
    void cooldownsStartExpireClearAndFormat() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            CooldownService cooldowns = test.helios.cooldowns();
            // tryStart starts only when no cooldown is active, so the second call is refused;
            // remaining is above 4 minutes right after a 5 minute start and zero for a key with
            // none.
            assertTrue(cooldowns.tryStart("kit", "Alice", Duration.ofMinutes(5)));
            assertFalse(cooldowns.tryStart("kit", "Alice", Duration.ofMinutes(5)));
            assertTrue(cooldowns.remaining("kit", "Alice").compareTo(Duration.ofMinutes(4)) > 0);
            assertEquals(Duration.ZERO, cooldowns.remaining("kit", "Bob"));
            // The 20 ms cooldown is outlasted by the 40 ms sleep; an expired entry is no longer
            // counted and its scope drops out of activeScopes.
            cooldowns.set("heal", "Bob", Duration.ofMillis(20));
            // Active scopes come back in alphabetical order, not insertion order.
            assertEquals(List.of("heal", "kit"), List.copyOf(cooldowns.activeScopes()));
            Thread.sleep(40L);
            assertFalse(cooldowns.isActive("heal", "Bob"));
            assertEquals(0, cooldowns.activeEntryCount("heal"));
            assertEquals(List.of("kit"), List.copyOf(cooldowns.activeScopes()));

            // clear removes one entry so tryStart succeeds again; clearScope then empties the
            // whole scope.
            cooldowns.clear("kit", "Alice");
            assertTrue(cooldowns.tryStart("kit", "Alice", Duration.ofMinutes(5)));
            cooldowns.clearScope("kit");
            assertEquals(0, cooldowns.activeEntryCount("kit"));
            // Worked examples: 3900 s prints as 1h 5m, 150 s as 2m 30s, 45 s stays in seconds, and
            // a negative duration prints 0s.
            assertEquals(List.of("1h 5m", "2m 30s", "45s", "0s"), Stream.of(3_900L, 150L, 45L, -3L)
                    .map(seconds -> cooldowns.format(Duration.ofSeconds(seconds))).toList());
        }
    }

    @Test
    void localeMessagesFallBackFromPlayerToDefaultToEnglishToKey() throws Exception {
        try (TestServer test = TestServer.start(directory, Map.of("locale", "de_DE"))) {
            LocaleService locale = test.helios.locale();
            locale.registerBundle("shop", "en_US", Map.of("greet", "Hello {0}, you have {1} coins", "bye", "Bye"));
            locale.registerBundle("shop", "de_DE", Map.of("greet", "Hallo {0}, du hast {1} Münzen"));
            locale.registerBundle("shop", "fr_FR", Map.of("greet", "Bonjour {0}"));
            StandInPlayer alice = test.server.join("Alice");

            assertEquals("de_DE", locale.defaultLocale());
            // Without a player the default locale is used with {0} and {1} filled in order; a key
            // missing there falls back to en_US, and a key missing everywhere returns the key
            // itself.
            assertEquals("Hallo Bob, du hast 5 Münzen", locale.message("shop.greet", "Bob", 5));
            assertEquals("Bye", locale.message("shop.bye"));
            assertEquals("shop.missing", locale.message("shop.missing"));
            // A player with no locale set gets the default, and with no arguments the placeholders
            // stay in the text; after fr_FR is set, that player's bundle wins.
            assertEquals("Hallo {0}, du hast {1} Münzen", locale.messageFor(alice.getUniqueId(), "shop.greet"));
            locale.setPlayerLocale(alice.getUniqueId(), "fr_FR");
            assertEquals("Bonjour Alice", locale.messageFor(alice.getUniqueId(), "shop.greet", "Alice"));
        }
    }

    @Test
    void logServiceKeepsQueriesAndPersistsEachEntryAsOneJsonLine() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            LogService logs = test.helios.logs();
            // One entry is logged directly and one asynchronously, with the future's true result
            // awaited for up to 5 seconds.
            logs.log(new LogEntry.Builder(LogEntry.LogType.ADMIN_ACTION, "Shop", "Alice").action("PRICE").target("apple").outcome("SUCCESS").build());
            assertTrue(logs.logAsync(new LogEntry.Builder(LogEntry.LogType.AUDIT, "Shop", "Bob").action("BUY").build()).get(5, TimeUnit.SECONDS));

            assertEquals(2, logs.getTotalEntries());
            // Query filters ignore case: a lowercase actor and outcome find the entry logged with
            // a capitalised actor and SUCCESS.
            assertEquals(List.of("PRICE"), logs.query(new LogService.LogQuery().withActor("alice").withOutcome("success"))
                    .stream().map(LogEntry::getAction).toList());
            assertEquals(1, logs.getEntriesByType(LogEntry.LogType.AUDIT, 10).size());
            // The exported JSON is pretty-printed with a space after each colon.
            assertTrue(logs.exportAsJson(logs.getEntriesByActor("Bob", 10)).contains("\"action\": \"BUY\""));
            Path auditFile = directory.resolve("plugins/HeliosCore/logs/AUDIT.jsonl");
            // The per-type file is written in the background, so poll up to 50 times at 100 ms
            // until it exists and is non-empty.
            for (int i = 0; i < 50 && !(Files.exists(auditFile) && Files.size(auditFile) > 0); i++) {
                Thread.sleep(100L);
            }
            List<String> lines = Files.readAllLines(auditFile);
            // Only the AUDIT entry lands in AUDIT.jsonl, as a single JSON line.
            assertEquals(1, lines.size(), String.join("\n", lines));
            assertEquals("BUY", JsonParser.parseString(lines.getFirst()).getAsJsonObject().get("action").getAsString());
        }
    }

    @Test
    void telemetrySnapshotsContributorsAndPublishesToTheLocalLogAndTheRemoteEndpoint() throws Exception {
        CompletableFuture<String> posted = new CompletableFuture<>();
        // Port 0 lets the system pick a free port; the handler records the install-id header and
        // the body, then answers 204 with no body.
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/collect", exchange -> {
            posted.complete(exchange.getRequestHeaders().getFirst("X-Helios-Install-Id") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        endpoint.start();
        // Remote publishing is enabled and aimed at the endpoint's actual port.
        Map<String, Object> config = Map.of("telemetry.environment", "staging", "telemetry.remote.enabled", true,
                "telemetry.remote.endpoint-url", "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/collect");
        try (TestServer test = TestServer.start(directory, config)) {
            // A second plugin is supplied so it shows up in the snapshot's plugin list.
            test.supply("QualelioShop");
            test.server.join("Alice");
            test.helios.telemetry().registerContributor(new TelemetryContributor() {
                @Override
                public String id() {
                    return "shop";
                }

                @Override
                public Map<String, String> metrics() {
                    return Map.of("sales", "12");
                }
            });
            // snapshotNow collects at once; the contributor's metrics appear keyed by its id.
            TelemetrySnapshot snapshot = test.helios.telemetry().snapshotNow();
            assertEquals(test.helios.telemetry().installId(), snapshot.installId());
            assertEquals("staging", snapshot.environment());
            assertEquals(1, snapshot.onlinePlayers());
            assertEquals(List.of("QualelioShop"), snapshot.qualelioPlugins());
            assertEquals(Map.of("shop", Map.of("sales", "12")), snapshot.contributorMetrics());
            assertTrue(test.helios.telemetry().remotePublishingEnabled());

            // The post is sent in the background, so the test waits up to 30 seconds for it.
            String request = posted.get(30, TimeUnit.SECONDS);
            String installId = test.helios.telemetry().installId();
            assertTrue(request.startsWith(installId + " "), request);
            // Everything after the install id and one space is parsed as the JSON body.
            JsonObject body = JsonParser.parseString(request.substring(installId.length() + 1)).getAsJsonObject();
            assertEquals("12", body.getAsJsonObject("contributorMetrics").getAsJsonObject("shop").get("sales").getAsString());
            // The local log file is named after the first ten characters of collectedAt.
            Path localLog = directory.resolve("plugins/HeliosCore/telemetry/telemetry-" + snapshot.collectedAt().substring(0, 10) + ".jsonl");
            assertTrue(Files.readString(localLog).contains(installId));
        } finally {
            // Stops the endpoint whether or not the test passed.
            endpoint.stop(0);
        }
    }

    @Test
    void servicesAreFoundThroughCoreServicesAndDashboardContributorsCanBeRegistered() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            // require by type returns the same instance the plugin exposes, find by plugin name
            // and class name is empty for an unknown plugin, and require throws for a type no one
            // registered.
            assertSame(test.helios.cooldowns(), CoreServices.require(test.helios, CooldownService.class));
            assertSame(test.helios.locale(), CoreServices.find(test.helios, "HeliosCore", LocaleService.class.getName()).orElseThrow());
            assertTrue(CoreServices.find(test.helios, "Missing", LocaleService.class.getName()).isEmpty());
            assertThrows(IllegalStateException.class, () -> CoreServices.require(test.server, FrameworkServicesTest.class));

            // A minimal contributor raises the dashboard count to two; unregistering by plugin id
            // leaves only the core.
            test.helios.dashboard().register(new DashboardContributor() {
                @Override
                public String pluginId() {
                    return "Shop";
                }

                @Override
                public String displayName() {
                    return "Shop";
                }

                @Override
                public String version() {
                    return "2.0";
                }

                @Override
                public Map<String, String> statusSnapshot() {
                    return Map.of();
                }

                @Override
                public List<DashboardConfigField> configFields() {
                    return List.of();
                }

                @Override
                public String applyConfigChange(String key, String value) {
                    return "";
                }
            });
            assertTrue(test.console("hcore dashboard").contains("Plugins: 2 registered"));
            test.helios.dashboard().unregister("Shop");
            assertEquals(List.of("HeliosCore"), test.helios.dashboard().contributors().stream().map(DashboardContributor::pluginId).toList());

            // formatPlaytime takes ticks at 20 per second: 25 hours of ticks prints 1d 1h, 125
            // minutes prints 2h 5m, and 59 seconds prints < 1m.
            assertEquals("1d 1h", Fmt.formatPlaytime(20L * 60 * 60 * 25));
            assertEquals("2h 5m", Fmt.formatPlaytime(20L * 60 * 125));
            assertEquals("< 1m", Fmt.formatPlaytime(20L * 59));
            // The footer for page 2 of 3 shows both arrows; the plain-text serializer drops
            // styling so only the text is compared.
            assertEquals(" ◀ Prev  Page 2/3  Next ▶ ", PlainTextComponentSerializer.plainText().serialize(Fmt.paginationFooter("/shop", 2, 3)));
        }
    }
}
