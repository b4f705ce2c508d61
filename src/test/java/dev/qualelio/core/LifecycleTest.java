/*
 * Starts a test server with the HeliosCore plugin in a temporary directory and checks its
 * lifecycle. Enabling registers the API services and fires HeliosCoreReadyEvent once, and
 * disabling unregisters them and writes joined players to the JSON name cache and the SQLite
 * profile table. The first enable also creates or migrates config.yml. Each test builds its own
 * TestServer in a try-with-resources block, so closing that block is what disables the plugin and
 * triggers the saves checked afterwards.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualelio.core.api.HeliosCore;
import dev.qualelio.core.api.config.ConfigService;
import dev.qualelio.core.api.cooldown.CooldownService;
import dev.qualelio.core.api.dashboard.DashboardService;
import dev.qualelio.core.api.database.DatabaseService;
import dev.qualelio.core.api.gui.GuiService;
import dev.qualelio.core.api.locale.LocaleService;
import dev.qualelio.core.api.permission.PermissionService;
import dev.qualelio.core.api.permission.meta.PermissionMetaService;
import dev.qualelio.core.api.placeholder.PlaceholderService;
import dev.qualelio.core.api.player.PlayerService;
import dev.qualelio.core.api.profile.PlayerProfileService;
import dev.qualelio.core.api.server.ServerMessagingService;
import dev.qualelio.core.api.telemetry.TelemetryService;
import dev.qualelio.core.event.HeliosCoreReadyEvent;
import dev.qualelio.core.logging.LogService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicesManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir
    Path directory;

    @Test
    void enableRegistersServicesAndFiresReadyThenDisableSavesPlayers() throws Exception {
        // Ready events are gathered into a thread-safe list so their count and payload can be
        // asserted after enable returns.
        List<HeliosCoreReadyEvent> ready = new CopyOnWriteArrayList<>();
        // This is declared outside the try block so that, once the server has closed, the same
        // services manager can show that HeliosCore was unregistered.
        ServicesManager services;
        Path data = directory.resolve("plugins/HeliosCore");
        try (TestServer test = TestServer.create(directory, Map.of())) {
            // The probe listener is registered before enableHelios, otherwise the single ready
            // event fired during enable would be missed.
            test.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onReady(HeliosCoreReadyEvent event) {
                    ready.add(event);
                }
            }, test.supply("Probe"));
            test.enableHelios();
            HeliosCorePlugin helios = test.helios;
            services = test.server.getServicesManager();

            assertTrue(helios.isEnabled());
            assertEquals(1, ready.size());
            assertSame(helios, ready.getFirst().core());
            assertSame(helios, services.load(HeliosCore.class));
            // Each listed service type must be registered, and its loaded instance must be of that
            // type; the type name serves as the failure message.
            List.of(ConfigService.class, CooldownService.class, DatabaseService.class, GuiService.class,
                    PermissionService.class, PermissionMetaService.class, PlayerService.class, PlayerProfileService.class,
                    TelemetryService.class, DashboardService.class, ServerMessagingService.class, PlaceholderService.class,
                    LocaleService.class, LogService.class).forEach(type -> assertTrue(type.isInstance(services.load(type)), type.getName()));
            assertTrue(helios.dashboard().isRunning());

            // Alice joins once, so after shutdown the cache must name her and her profile row must
            // show a join_count of 1.
            test.server.join("Alice");
        }

        // This check runs after the try block, when the server has closed and the plugin is
        // disabled.
        assertNull(services.load(HeliosCore.class));
        assertTrue(Files.readString(data.resolve("storage/player-cache.json")).contains("\"Alice\""));
        // Reads the SQLite file directly over JDBC rather than through the plugin, which proves
        // the profile reached disk.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("storage/helioscore.db"));
             ResultSet row = connection.createStatement().executeQuery("SELECT username, join_count FROM helioscore_profiles")) {
            assertTrue(row.next());
            assertEquals("Alice", row.getString("username"));
            assertEquals(1, row.getInt("join_count"));
        }
    }

    @Test
    void firstEnableCopiesTheDefaultConfigYml() throws Exception {
        // With no existing config.yml, the bundled default is copied, and it carries schema
        // version 2 and the sqlite database type.
        try (TestServer test = TestServer.bare(directory).enableHelios()) {
            assertTrue(test.helios.isEnabled(), "the dashboard's port 9000 may be taken: its failure is only logged");
            YamlConfiguration copied = YamlConfiguration.loadConfiguration(directory.resolve("plugins/HeliosCore/config.yml").toFile());
            assertEquals(2, copied.getInt("config.schema-version", 0));
            assertEquals("sqlite", copied.getString("database.type", ""));
        }
    }

    @Test
    void enableMigratesSchemaOneConfigAddingMissingKeysOnly() throws Exception {
        Path config = directory.resolve("plugins/HeliosCore/config.yml");
        Files.createDirectories(config.getParent());
        // This schema 1 file has only three keys, and dashboard.enabled is set to false to show
        // that existing values survive the migration.
        Files.writeString(config, """
                config:
                  schema-version: 1
                database:
                  type: sqlite
                dashboard:
                  enabled: false
                """);
        try (TestServer test = TestServer.bare(directory).enableHelios()) {
            YamlConfiguration migrated = YamlConfiguration.loadConfiguration(config.toFile());
            // Migration raises the version to 2, keeps dashboard.enabled false, and fills the
            // absent keys with defaults such as dashboard.port 9000 and updater.interval-minutes
            // 360.
            assertEquals(2, migrated.getInt("config.schema-version", 0));
            assertFalse(migrated.getBoolean("dashboard.enabled", true));
            assertEquals(9000, migrated.getInt("dashboard.port", 0));
            assertEquals(360, migrated.getInt("updater.interval-minutes", 0));
            // Because the kept setting disables the dashboard, it is not running after enable.
            assertFalse(test.helios.dashboard().isRunning());
            // The migration leaves a rollback point for config.yml that the console rollback
            // command can list.
            assertTrue(test.console("hcore rollback config.yml").contains("Available rollback points for config.yml"));
        }
    }
}
