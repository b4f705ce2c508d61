/*
 * Changes config.yml through the first dashboard contributor, then uses the console rollback
 * command to list, restore and reject rollback points. It relies on the enabled server and
 * directory provided by EnabledServerTest.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RollbackTest extends EnabledServerTest {

    @Test
    void dashboardConfigChangeCanBeListedAndRolledBackByTheListedTimestamp() throws Exception {
        Path config = directory.resolve("plugins/HeliosCore/config.yml");
        assertEquals("Updated updater.interval-minutes = 90",
                test.helios.dashboard().contributors().getFirst().applyConfigChange("updater.interval-minutes", "90"));

        String listed = test.console("hcore rollback config.yml");
        // Captures the digits that follow the first token of entry 1 in the listing, which the
        // command then accepts as that point's timestamp.
        Matcher point = Pattern.compile("1\\. \\S+ (\\d+) \\(").matcher(listed);
        assertTrue(listed.contains("Available rollback points for config.yml") && point.find(), listed);

        String restored = test.console("hcore rollback config.yml " + point.group(1));
        assertTrue(restored.contains("Rollback completed for config.yml."), restored);
        // Restoring that point brings interval-minutes back to its default of 360, undoing the
        // change to 90.
        assertTrue(Files.readString(config).contains("interval-minutes: 360"));
        assertTrue(test.console("hcore rollback config.yml").contains("2. "), "the rolled-back version is kept as a point");

        // A numeric timestamp with no matching point and a non-numeric one produce different error
        // messages.
        assertTrue(test.console("hcore rollback config.yml 123").contains("Rollback failed: Rollback point not found: config.yml @ 123"));
        assertTrue(test.console("hcore rollback config.yml yesterday").contains("Invalid timestamp format."));
    }
}
