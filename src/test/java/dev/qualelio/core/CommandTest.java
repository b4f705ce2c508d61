/*
 * Drives the core plugin's /hcore command through the console and through joined players, then
 * checks the printed text of each subcommand by substring. Any change to the wording of help,
 * permission, about, services, reload, dashboard or doctor messages must be mirrored here. The
 * reload test edits config.yml on disk before issuing the command and records the events it fires
 * in firing order. One test starts a second server with the dashboard turned off and closes it
 * with try-with-resources.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualelio.core.event.HeliosCoreReloadEvent;
import dev.qualelio.core.event.QualelioAuditRecordEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class CommandTest extends EnabledServerTest {
    @Test
    void helpUnknownSubcommandAndPermissionRules() {
        String help = test.console("hcore");
        assertTrue(help.contains("HeliosCore v1.0.0  Command Reference"), help);
        // Each entry must read '/hcore name' followed by two spaces, so a name that is a prefix of
        // a longer entry cannot pass by matching that longer one.
        for (String subcommand : List.of("about", "reload", "services", "database", "dashboard", "doctor", "update", "setup", "register", "rollback")) {
            assertTrue(help.contains("/hcore " + subcommand + "  "), subcommand);
        }
        // The /helios alias is accepted even with a leading slash, and the reply must begin with
        // the warning line followed directly by the hint line.
        String unknown = test.console("/helios bogus");
        assertTrue(unknown.startsWith("[HeliosCore] ⚠ Unknown subcommand: bogus\n[HeliosCore]   Try: /helios"), unknown);

        // A freshly joined player is not op, so about is refused with the node it needs, and bare
        // help still prints but leaves out the entries that player may not run.
        StandInPlayer player = test.server.join("Bob");
        String denied = test.run(player, "hcore about");
        assertTrue(denied.contains("No permission for /hcore about") && denied.contains("Required: helioscore.command.about"), denied);
        assertTrue(test.run(player, "hcore").contains("Command Reference") && !test.run(player, "hcore").contains("/hcore about"));
        // Once op, the same player passes the permission check; rollback on a file with no saved
        // points answers with a message instead of failing.
        player.setOp(true);
        assertTrue(test.run(player, "hcore about").contains("HeliosCore v1.0.0"));
        assertTrue(test.run(player, "hcore rollback config.yml").contains("No rollback points available for config.yml"));
    }

    @Test
    void tabCompletionOffersPermittedSubcommandsAndTheirArguments() {
        PluginCommand command = test.helios.getCommand("hcore");
        // Completion filters by prefix: 'd' yields the three subcommands starting with d in this
        // order, the 'db' alias with an empty second argument lists its actions, and 'update c'
        // narrows to check. A non-op player gets an empty list.
        assertEquals(List.of("database", "dashboard", "doctor"), command.tabComplete(test.server.console(), "hcore", new String[] {"d"}));
        assertEquals(List.of("status", "test"), command.tabComplete(test.server.console(), "hcore", new String[] {"db", ""}));
        assertEquals(List.of("check"), command.tabComplete(test.server.console(), "hcore", new String[] {"update", "c"}));
        assertEquals(List.of(), command.tabComplete(test.server.join("Bob"), "hcore", new String[] {""}));
    }

    @Test
    void aboutShowsVersionAuthorAndServices() {
        String about = test.console("hcore about");
        assertTrue(about.contains("HeliosCore v1.0.0"), about);
        assertTrue(about.contains("Author: Qualelio"), about);
        // These fixed counts come from the default configuration, so they must change whenever a
        // service is added or removed.
        assertTrue(about.contains("Services: 10 registered"), about);
        assertTrue(about.contains("Database: SQLite (helioscore.db)"), about);
        assertTrue(about.contains("Commands: /hcore services"), about);
    }

    @Test
    void servicesShowsLiveState() {
        test.server.join("Alice");
        // One online player and one cooldown make the player and scope counts exactly 1 each.
        test.helios.cooldowns().set("kit", "Alice", Duration.ofMinutes(1));
        String services = test.console("hcore services");
        assertTrue(services.contains("Database: SQLite (helioscore.db)"), services);
        assertTrue(services.contains("Players: 1 online"), services);
        assertTrue(services.contains("Cooldowns: 1 active scope(s)"), services);
        assertTrue(services.contains("Permissions: 11 nodes"), services);
    }

    @Test
    void reloadRereadsConfigAndFiresReloadAndAuditEvents() throws Exception {
        // CopyOnWriteArrayList keeps adds safe whichever thread the listener is called on.
        List<Event> fired = new CopyOnWriteArrayList<>();
        // The listener is registered under a second plugin, so both event types are captured in
        // the order the reload fires them.
        test.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onReload(HeliosCoreReloadEvent event) {
                fired.add(event);
            }

            @EventHandler
            public void onAudit(QualelioAuditRecordEvent event) {
                fired.add(event);
            }
        }, test.supply("Probe"));
        Path config = directory.resolve("plugins/HeliosCore/config.yml");
        // The replace silently does nothing if the default file lacks that exact line, and the
        // staging check below would then fail.
        Files.writeString(config, Files.readString(config).replace("environment: production", "environment: staging"));

        assertTrue(test.console("hcore reload").contains("HeliosCore reloaded and HeliosCoreReloadEvent has been fired."));

        assertEquals("staging", test.helios.telemetry().environment());
        // Exactly two events: the reload event first, carrying the console as initiator, then one
        // audit record.
        assertEquals(2, fired.size());
        assertSame(test.server.console(), ((HeliosCoreReloadEvent) fired.get(0)).initiator());
        QualelioAuditRecordEvent audit = (QualelioAuditRecordEvent) fired.get(1);
        // The audit fields are compared as one ordered list: source, category, actor name, actor
        // type, action, outcome.
        assertEquals(List.of("HeliosCore", "FRAMEWORK", "CONSOLE", "CONSOLE", "RELOAD", "SUCCESS"),
                List.of(audit.sourcePlugin(), audit.category(), audit.actorName(), audit.actorType(), audit.action(), audit.outcome()));
    }

    @Test
    void dashboardShowsItsAddressWhileRunning() {
        String dashboard = test.console("hcore dashboard");
        assertTrue(dashboard.contains("Status: Running"), dashboard);
        // The URL carries the port the test server picked for the dashboard, and a fresh server
        // has no owner yet.
        assertTrue(dashboard.contains("URL: http://127.0.0.1:" + test.dashboardPort()), dashboard);
        assertTrue(dashboard.contains("No owner account yet. Run /hcore setup"), dashboard);
    }

    @Test
    void dashboardSaysStoppedWhenDisabled(@TempDir Path other) throws Exception {
        // A separate server in its own temp folder with dashboard.enabled overridden to false;
        // try-with-resources closes it even if an assertion fails.
        try (TestServer disabled = TestServer.start(other, Map.of("dashboard.enabled", false))) {
            String dashboard = disabled.console("hcore dashboard");
            assertTrue(dashboard.contains("Status: Stopped"), dashboard);
            assertTrue(dashboard.contains("The dashboard is disabled in config.yml."), dashboard);
        }
    }

    @Test
    void doctorReportsEachCheckAndTheOverallStatus() {
        String doctor = test.console("hcore doctor");
        // Each check is matched only by its label and opening bracket, because the measured values
        // vary from machine to machine.
        for (String check : List.of("Memory: [", "CPU: [", "Disk: [", "Java: [", "Threads: [", "Overall: ")) {
            assertTrue(doctor.contains(check), doctor);
        }
    }
}
