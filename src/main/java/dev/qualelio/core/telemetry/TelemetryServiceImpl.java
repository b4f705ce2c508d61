/*
 * Collects a periodic server snapshot, appends it to a daily local JSON-lines file and can also
 * POST it to a configured HTTP endpoint. reload reads or creates the install ID, then restarts an
 * asynchronous repeating task that calls publishSnapshot; shutdown cancels that task. Each
 * snapshot combines server figures, filtered by per-field config switches, with metrics from
 * registered contributors ordered by priority and then ID. Settings are read from configFile's
 * configuration on each use, so the schedule and the enabled check are fixed only when reload
 * runs.
 */
package dev.qualelio.core.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.telemetry.TelemetryContributor;
import dev.qualelio.core.api.telemetry.TelemetryService;
import dev.qualelio.core.api.telemetry.TelemetrySnapshot;
import dev.qualelio.core.config.YamlConfigFile;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TelemetryServiceImpl implements TelemetryService {

    /**
     * HTML escaping is off, so characters such as < and & appear literally in the JSON that is
     * written and sent.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HeliosCorePlugin plugin;
    private final YamlConfigFile configFile;
    /**
     * A copy-on-write list lets the async publish task iterate while contributors are being
     * registered or removed.
     */
    private final List<TelemetryContributor> contributors = new CopyOnWriteArrayList<>();
    private final HttpClient httpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    private BukkitTask publishTask;
    /**
     * Stays empty until reload runs ensureInstallId, so snapshots taken before that carry an empty
     * ID.
     */
    private String installId = "";
    private String lastPublishSummary = "No telemetry snapshot has been published yet.";

    public TelemetryServiceImpl(HeliosCorePlugin plugin, YamlConfigFile configFile) {
        this.plugin = plugin;
        this.configFile = configFile;
    }

    public void reload() {
        ensureInstallId();
        // Cancelling first stops repeated reloads from stacking several publish tasks.
        if (this.publishTask != null) {
            this.publishTask.cancel();
            this.publishTask = null;
        }
        if (!enabled()) {
            this.lastPublishSummary = "Telemetry is disabled in config.yml";
            return;
        }

        // The interval is in server ticks at 20 per second: 15 minutes gives 15 × 20 × 60 = 18000
        // ticks, and because intervalMinutes is at least 5, the result is at least 6000. The first
        // run comes after 300 ticks, about 15 seconds.
        long intervalTicks = Math.max(1200L, intervalMinutes() * 20L * 60L);
        this.publishTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            this.plugin,
            this::publishSnapshot,
            300L,
            intervalTicks
        );
    }

    public void shutdown() {
        if (this.publishTask != null) {
            this.publishTask.cancel();
            this.publishTask = null;
        }
    }

    @Override
    public TelemetrySnapshot snapshotNow() {
        // Withheld fields become -1 for counts, "" for strings and an empty list for plugins, so
        // the snapshot has the same shape whichever fields are shared.
        List<String> qualelioPlugins = enabledPluginNames();
        return new TelemetrySnapshot(
            this.installId,
            Instant.now().toString(),
            environment(),
            shareOnlinePlayerCount() ? Bukkit.getOnlinePlayers().size() : -1,
            shareMaxPlayerCap() ? Bukkit.getMaxPlayers() : -1,
            sharePlatformDetails() ? safeValue(this.plugin.getPluginMeta().getAPIVersion()) : "",
            sharePlatformDetails() ? safeValue(Bukkit.getVersion()) : "",
            sharePlatformDetails() ? safeValue(System.getProperty("java.version")) : "",
            shareQualelioPluginList() ? qualelioPlugins : List.of(),
            contributorPayload()
        );
    }

    @Override
    public void registerContributor(TelemetryContributor contributor) {
        // IDs compare case-insensitively, so registering "Economy" after "economy" replaces it
        // instead of adding a second entry.
        this.contributors.removeIf(existing -> existing.id().equalsIgnoreCase(contributor.id()));
        this.contributors.add(contributor);
    }

    @Override
    public void unregisterContributor(TelemetryContributor contributor) {
        // Matches by ID rather than by instance, so any contributor with the same ID, ignoring
        // case, is removed.
        this.contributors.removeIf(existing -> existing.id().equalsIgnoreCase(contributor.id()));
    }

    @Override
    public List<String> contributorIds() {
        return this.contributors.stream()
            .sorted(Comparator.comparingInt(TelemetryContributor::priority).thenComparing(TelemetryContributor::id))
            .map(TelemetryContributor::id)
            .toList();
    }

    @Override
    public boolean enabled() {
        return this.configFile.configuration().getBoolean("telemetry.enabled", true);
    }

    @Override
    public boolean remotePublishingEnabled() {
        // All three conditions must hold: telemetry is on, the remote switch is on (it is off by
        // default), and the endpoint is non-blank after trimming.
        return enabled()
            && this.configFile.configuration().getBoolean("telemetry.remote.enabled", false)
            && !remoteEndpoint().isBlank();
    }

    @Override
    public String installId() {
        return this.installId;
    }

    @Override
    public String environment() {
        return this.configFile.configuration().getString("telemetry.environment", "production");
    }

    @Override
    public String remoteEndpoint() {
        return this.configFile.configuration().getString("telemetry.remote.endpoint-url", "").trim();
    }

    @Override
    public String lastPublishSummary() {
        return this.lastPublishSummary;
    }

    private void publishSnapshot() {
        TelemetrySnapshot snapshot = snapshotNow();
        boolean localLogged = false;
        boolean remotePosted = false;

        if (localLoggingEnabled()) {
            localLogged = writeLocalSnapshot(snapshot);
        }
        if (remotePublishingEnabled()) {
            remotePosted = postRemoteSnapshot(snapshot);
        }

        // A disabled output shows false in the summary, the same as a failed one.
        this.lastPublishSummary = "local=" + localLogged
            + ", remote=" + remotePosted
            + ", players=" + snapshot.onlinePlayers()
            + ", servers=1";
    }

    private Map<String, Map<String, String>> contributorPayload() {
        Map<String, Map<String, String>> payload = new LinkedHashMap<>();
        // Sorting combined with the LinkedHashMap keeps contributors in priority-then-ID order in
        // the payload.
        this.contributors.stream()
            .sorted(Comparator.comparingInt(TelemetryContributor::priority).thenComparing(TelemetryContributor::id))
            .forEach(contributor -> {
                // Each contributor has its own try, so a failing one is logged and skipped without
                // stopping the rest.
                try {
                    Map<String, String> metrics = contributor.metrics();
                    // Contributors with no metrics are left out of the payload instead of being
                    // stored as empty maps.
                    if (metrics == null || metrics.isEmpty()) {
                        return;
                    }
                    // Map.copyOf throws on null keys or values, and the catch turns that into a
                    // warning that drops only this contributor.
                    payload.put(contributor.id(), Map.copyOf(metrics));
                } catch (Exception exception) {
                    this.plugin.getLogger().warning(
                        "Telemetry contributor '" + contributor.id() + "' failed: " + exception.getMessage()
                    );
                }
            });
        return payload;
    }

    private List<String> enabledPluginNames() {
        List<String> plugins = new ArrayList<>();
        for (Plugin loaded : Bukkit.getPluginManager().getPlugins()) {
            if (!loaded.isEnabled()) {
                continue;
            }
            String name = loaded.getName();
            // The prefix check is case-sensitive; the list is then sorted ignoring case and
            // returned unmodifiable.
            if (name.startsWith("Qualelio")) {
                plugins.add(name);
            }
        }
        plugins.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(plugins);
    }

    private void ensureInstallId() {
        String configured = this.configFile.configuration().getString("telemetry.install-id", "").trim();
        // A configured ID is kept; otherwise a random UUID is generated and saved to the config,
        // so the same ID survives restarts.
        if (!configured.isBlank()) {
            this.installId = configured;
            return;
        }
        this.installId = UUID.randomUUID().toString();
        this.configFile.configuration().set("telemetry.install-id", this.installId);
        this.configFile.save();
    }

    private long intervalMinutes() {
        // Values below 5 are raised to 5 minutes.
        return Math.max(5L, this.configFile.configuration().getLong("telemetry.interval-minutes", 15L));
    }

    private boolean localLoggingEnabled() {
        return enabled() && this.configFile.configuration().getBoolean("telemetry.local-log.enabled", true);
    }

    private boolean shareOnlinePlayerCount() {
        return this.configFile.configuration().getBoolean("telemetry.fields.share-online-player-count", true);
    }

    private boolean shareMaxPlayerCap() {
        return this.configFile.configuration().getBoolean("telemetry.fields.share-max-player-cap", true);
    }

    private boolean sharePlatformDetails() {
        return this.configFile.configuration().getBoolean("telemetry.fields.share-platform-details", true);
    }

    private boolean shareQualelioPluginList() {
        return this.configFile.configuration().getBoolean("telemetry.fields.share-qualelio-plugin-list", true);
    }

    private Path localLogDirectory() {
        // The path is resolved against the plugin data folder and normalized, so a relative
        // setting such as the default lands inside that folder.
        return this.plugin.getDataFolder().toPath()
            .resolve(this.configFile.configuration().getString("telemetry.local-log.directory", "telemetry"))
            .normalize();
    }

    private int remoteTimeoutSeconds() {
        // Timeouts below one second are raised to one second.
        return Math.max(1, this.configFile.configuration().getInt("telemetry.remote.timeout-seconds", 5));
    }

    private String remoteApiKey() {
        return this.configFile.configuration().getString("telemetry.remote.api-key", "").trim();
    }

    private boolean writeLocalSnapshot(TelemetrySnapshot snapshot) {
        // Instant.toString gives ISO-8601 in UTC, so the first ten characters are the date and
        // snapshots append to one file per UTC day; a shorter string falls back to "latest".
        String date = snapshot.collectedAt().length() >= 10 ? snapshot.collectedAt().substring(0, 10) : "latest";
        Path logFile = localLogDirectory().resolve("telemetry-" + date + ".jsonl");
        try {
            Files.createDirectories(localLogDirectory());
            // CREATE plus APPEND adds one JSON object per line to the day's file and creates the
            // file on the first write.
            Files.writeString(
                logFile,
                GSON.toJson(snapshot) + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            return true;
        } catch (IOException exception) {
            this.plugin.getLogger().warning("Failed to write telemetry snapshot: " + exception.getMessage());
            return false;
        }
    }

    private boolean postRemoteSnapshot(TelemetrySnapshot snapshot) {
        try {
            // URI.create throws on a malformed endpoint; the catch-all below turns that, timeouts
            // and I/O errors into a logged false.
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(remoteEndpoint()))
                .timeout(Duration.ofSeconds(remoteTimeoutSeconds()))
                .header("Content-Type", "application/json")
                .header("X-Helios-Install-Id", this.installId)
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(snapshot), StandardCharsets.UTF_8));

            // The bearer header is sent only when a key is set.
            if (!remoteApiKey().isBlank()) {
                builder.header("Authorization", "Bearer " + remoteApiKey());
            }

            HttpResponse<String> response = this.httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // Only 2xx statuses count as success.
            if (status >= 200 && status < 300) {
                return true;
            }
            this.plugin.getLogger().warning("Telemetry endpoint responded with HTTP " + status);
            return false;
        } catch (Exception exception) {
            this.plugin.getLogger().warning("Failed to post telemetry snapshot: " + exception.getMessage());
            return false;
        }
    }

    private String safeValue(String value) {
        return value == null ? "" : value;
    }
}
