package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.qualelio.core.api.dashboard.DashboardConfigField;
import dev.qualelio.core.api.dashboard.DashboardContributor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RollbackAuditTest extends EnabledServerTest {
    DashboardContributor core;

    @BeforeEach
    void findCoreContributor() {
        core = test.helios.dashboard().contributors().stream().filter(c -> c.pluginId().equals("HeliosCore")).findFirst().orElseThrow();
    }

    @Test
    void dashboardConfigChangeCanBeListedAndRolledBack() throws Exception {
        Path config = directory.resolve("plugins/HeliosCore/config.yml");
        assertEquals("Updated updater.interval-minutes = 90", core.applyConfigChange("updater.interval-minutes", "90"));
        assertTrue(Files.readString(config).contains("interval-minutes: 90"));

        String listed = test.console("hcore rollback config.yml");
        Matcher point = Pattern.compile("1\\. (\\S+) \\(").matcher(listed);
        assertTrue(listed.contains("Available rollback points for config.yml") && point.find(), listed);
        long timestamp = Instant.parse(point.group(1)).toEpochMilli();

        String restored = test.console("hcore rollback config.yml " + timestamp);
        assertTrue(restored.contains("Rollback completed for config.yml."), restored);
        assertTrue(Files.readString(config).contains("interval-minutes: 360"));
        test.console("hcore reload");
        assertEquals("360", field("updater.interval-minutes").currentValue());
        assertTrue(test.console("hcore rollback config.yml").contains("2. "), "the rolled-back version is kept as a point");

        assertTrue(test.console("hcore rollback config.yml 123").contains("Rollback failed: Rollback point not found: config.yml @ 123"));
        assertTrue(test.console("hcore rollback config.yml yesterday").contains("Invalid timestamp format."));
    }

    @Test
    void reloadAuditRecordIsInTheContributorsExtraData() {
        test.console("hcore reload");
        JsonArray audit = (JsonArray) core.extraData().get("audit");
        assertEquals(1, audit.size());
        JsonObject record = audit.get(0).getAsJsonObject();
        assertEquals("HeliosCore", record.get("sourcePlugin").getAsString());
        assertEquals("CONSOLE", record.get("actor").getAsString());
        assertEquals("RELOAD", record.get("action").getAsString());
        assertEquals("SUCCESS", record.get("outcome").getAsString());
    }

    private DashboardConfigField field(String key) {
        return core.configFields().stream().filter(f -> f.key().equals(key)).findFirst().orElseThrow();
    }
}
