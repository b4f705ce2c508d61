/*
 * Checks a configured list of signed update manifests and, in apply mode, downloads newer jars
 * into the server's update folder and adds missing config keys. Runs come from a repeating async
 * timer that start and reload set up only when updater.enabled is true, or from triggerCheck, and
 * an AtomicBoolean lets only one run proceed at a time. Each run fetches every manifest URL,
 * checks its signature against the configured key, and compares its version with the installed
 * plugin. Failures are noted per URL, mark the run unsuccessful and do not stop the other URLs.
 * The finished report becomes lastReport.
 */
package dev.qualelio.core.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.qualelio.core.HeliosCorePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks signed update manifests of Qualelio plugins and stages newer jars in the server's update folder.
 * A manifest is JSON {"plugin", "version", "download-url"}, and "sha256" (hex) that the downloaded jar must then match,
 * followed by a "Signature: <hex>" line.
 */
public final class EcosystemUpdaterService {
    /**
     * The body is split at the last occurrence of this marker. The signature line must follow a
     * newline, and everything before the marker is the signed content.
     */
    private static final String SIGNATURE_MARKER = "\nSignature: ";
    /**
     * 20 ticks per second times 60 is 1,200 ticks. The default 360 minutes is therefore 432,000
     * ticks.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60L;
    /**
     * Applied to every request, manifest fetch and jar download alike.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(15);

    public record UpdateRunReport(
            String source,
            boolean applyMode,
            int manifestsChecked,
            int updatesAvailable,
            int updatesApplied,
            int configKeysAdded,
            String summary,
            boolean success,
            boolean restartQueued
    ) {
    }

    private record Manifest(String plugin, String version, String downloadUrl, String sha256) {
    }

    private final HeliosCorePlugin plugin;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final AtomicBoolean inProgress = new AtomicBoolean();
    /**
     * volatile because reload can replace it while the async timer reads it.
     */
    private volatile YamlConfiguration configuration;
    private volatile UpdateRunReport lastReport = new UpdateRunReport(
            "none", false, 0, 0, 0, 0, "No update check has run yet.", true, false);
    /**
     * Guarded by the instance lock: only the synchronized schedule and shutdown touch it.
     */
    private BukkitTask scheduledTask;

    public EcosystemUpdaterService(HeliosCorePlugin plugin, YamlConfiguration configuration) {
        this.plugin = plugin;
        this.configuration = configuration;
    }

    public void start() {
        schedule();
    }

    public void reload(YamlConfiguration configuration) {
        this.configuration = configuration;
        // Rescheduling applies a changed interval or enabled flag immediately, and the timer
        // starts a full period again.
        schedule();
    }

    public synchronized void shutdown() {
        if (scheduledTask != null) {
            // Cancelling stops future executions only; a run already executing still finishes.
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    public boolean enabled() {
        return configuration.getBoolean("updater.enabled", false);
    }

    public boolean inProgress() {
        return inProgress.get();
    }

    public UpdateRunReport lastReport() {
        return lastReport;
    }

    public void triggerCheck(boolean apply, String actor, Consumer<UpdateRunReport> callback) {
        // The check runs on an async thread and the callback runs on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateRunReport report = run(apply, actor);
            // When another run is already in progress, run returns null and the callback is never
            // called.
            if (report != null) {
                Bukkit.getScheduler().runTask(plugin, () -> callback.accept(report));
            }
        });
    }

    private synchronized void schedule() {
        // Cancels any earlier timer first, so repeated reloads never stack timers. The nested
        // synchronized call re-enters the same lock.
        shutdown();
        if (!enabled()) {
            return;
        }
        // The interval is clamped to at least one minute. The first run comes after one full
        // period, not at once.
        long periodTicks = Math.max(1L, configuration.getLong("updater.interval-minutes", 360L)) * TICKS_PER_MINUTE;
        scheduledTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                () -> run(configuration.getBoolean("updater.auto-apply", false), "scheduler"), periodTicks, periodTicks);
    }

    /** One run at a time: returns null when another run is in progress. */
    private UpdateRunReport run(boolean apply, String source) {
        if (!inProgress.compareAndSet(false, true)) {
            return null;
        }
        try {
            lastReport = checkManifests(apply, source);
            return lastReport;
        } finally {
            inProgress.set(false);
        }
    }

    private UpdateRunReport checkManifests(boolean apply, String source) {
        List<String> urls = configuration.getStringList("updater.manifest-urls");
        // With the default empty key, fetchManifest throws for each URL, so every configured
        // manifest is rejected.
        String signingKey = configuration.getString("updater.signing-key", "");
        List<String> notes = new ArrayList<>();
        int available = 0;
        int applied = 0;
        int keysAdded = 0;
        boolean success = true;
        for (String url : urls) {
            try {
                Manifest manifest = fetchManifest(url, signingKey);
                Plugin target = Bukkit.getPluginManager().getPlugin(manifest.plugin());
                if (target == null) {
                    notes.add(manifest.plugin() + " is not installed");
                    continue;
                }
                String installed = target.getPluginMeta().getVersion();
                // Equal or older manifest versions leave the plugin alone.
                if (compareVersions(manifest.version(), installed) <= 0) {
                    notes.add(manifest.plugin() + " " + installed + " is up to date");
                    continue;
                }
                available++;
                if (!apply) {
                    notes.add(manifest.plugin() + " " + installed + " -> " + manifest.version() + " available");
                    continue;
                }
                // applied is incremented only after staging returns, so a staging failure goes to
                // the catch without counting the update.
                keysAdded += stage(target, manifest);
                applied++;
                notes.add(manifest.plugin() + " " + manifest.version() + " staged");
            } catch (Exception exception) {
                success = false;
                String reason = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                notes.add("manifest " + url + " rejected: " + reason);
            }
        }
        String summary = urls.isEmpty() ? "No manifest URLs configured (updater.manifest-urls)." : String.join("; ", notes);
        // manifestsChecked counts every configured URL, including rejected ones. A restart is
        // reported as queued whenever at least one jar was staged.
        return new UpdateRunReport(source, apply, urls.size(), available, applied, keysAdded, summary, success, applied > 0);
    }

    private Manifest fetchManifest(String url, String signingKey) throws IOException, InterruptedException {
        if (signingKey == null || signingKey.isBlank()) {
            throw new IllegalStateException("updater.signing-key is blank");
        }
        HttpResponse<String> response = httpClient.send(request(url), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode());
        }
        String body = response.body();
        int marker = body.lastIndexOf(SIGNATURE_MARKER);
        if (marker < 0) {
            throw new IllegalStateException("missing signature");
        }
        String content = body.substring(0, marker);
        // Only the content before the marker is checked against the signature text that follows
        // it.
        if (!new ManifestSigningService(signingKey).verify(content, body.substring(marker + SIGNATURE_MARKER.length()))) {
            throw new IllegalStateException("signature does not match");
        }
        JsonObject json = JsonParser.parseString(content).getAsJsonObject();
        // sha256 is optional, but when present it must be a non-blank primitive like the other
        // fields.
        return new Manifest(field(json, "plugin"), field(json, "version"), field(json, "download-url"),
                json.has("sha256") ? field(json, "sha256") : null);
    }

    private String field(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // A missing, nested or blank value is rejected. Numbers and booleans are accepted as their
        // string form.
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isBlank()) {
            throw new IllegalStateException("manifest lacks \"" + name + "\"");
        }
        return value.getAsString();
    }

    /** Downloads the jar beside the staged name, adds the config keys it brings, then stages it; returns the number of keys added. */
    private int stage(Plugin target, Manifest manifest) throws IOException, InterruptedException, NoSuchAlgorithmException, InvalidConfigurationException {
        Path updateFolder = Bukkit.getUpdateFolderFile().toPath();
        Files.createDirectories(updateFolder);
        // The staged file takes the installed jar's file name, so it lines up with the jar it
        // replaces in the update folder.
        Path staged = updateFolder.resolve(installedJarName(target));
        // The temporary ".part" file sits in the update folder itself, so the later move stays
        // within one directory.
        Path download = Files.createTempFile(updateFolder, staged.getFileName().toString(), ".part");
        try {
            HttpResponse<Path> response = httpClient.send(request(manifest.downloadUrl()), HttpResponse.BodyHandlers.ofFile(download));
            if (response.statusCode() != 200) {
                throw new IOException("download of " + manifest.downloadUrl() + " failed with HTTP " + response.statusCode());
            }
            // The hex digest is compared case-insensitively. The check is skipped when the
            // manifest gives no sha256.
            if (manifest.sha256() != null && !manifest.sha256().equalsIgnoreCase(
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(download))))) {
                throw new IOException("download does not match the manifest's sha256");
            }
            // Config keys are merged before the jar is moved, so a merge failure leaves nothing
            // staged.
            int added = mergeConfigDefaults(target, download);
            Files.move(download, staged, StandardCopyOption.REPLACE_EXISTING);
            return added;
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // cleans up a failed or rejected download.
            Files.deleteIfExists(download);
        }
    }

    /** Adds the keys of the jar's config.yml that the plugin's config.yml lacks; returns how many were added. */
    private int mergeConfigDefaults(Plugin target, Path jarFile) throws IOException, InvalidConfigurationException {
        try (JarFile jar = new JarFile(jarFile.toFile())) {
            JarEntry defaults = jar.getJarEntry("config.yml");
            if (defaults == null) {
                return 0;
            }
            File configFile = new File(target.getDataFolder(), "config.yml");
            YamlConfiguration current = new YamlConfiguration();
            // Without an existing config file, merging starts from an empty configuration, so
            // every default key counts as added.
            if (configFile.exists()) {
                current.load(configFile);
            }
            int added;
            try (Reader reader = new InputStreamReader(jar.getInputStream(defaults), StandardCharsets.UTF_8)) {
                added = plugin.mergeMissingSection(YamlConfiguration.loadConfiguration(reader), current, "");
            }
            if (added > 0) {
                // The plugin's config file is written only when at least one key was added.
                current.save(configFile);
            }
            return added;
        }
    }

    private String installedJarName(Plugin target) {
        // The jar name comes from the code source of the plugin's class. If there is no source,
        // the location is not a file, or the URI cannot be converted, the name falls back to the
        // plugin name plus ".jar".
        CodeSource source = target.getClass().getProtectionDomain().getCodeSource();
        if (source != null) {
            try {
                File location = new File(source.getLocation().toURI());
                if (location.isFile()) {
                    return location.getName();
                }
            } catch (URISyntaxException | IllegalArgumentException ignored) {
            }
        }
        return target.getName() + ".jar";
    }

    private HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(HTTP_TIMEOUT).GET().build();
    }

    static int compareVersions(String left, String right) {
        // Versions are compared numerically segment by segment, with missing segments counting as
        // 0. "1.10.0" against "1.9" gives 10 > 9, so the result is positive, and "2.0" equals
        // "2.0.0".
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int compared = Long.compare(versionNumber(leftParts, i), versionNumber(rightParts, i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private static long versionNumber(String[] parts, int index) {
        // Only the leading digits of a segment count. "3-SNAPSHOT" reads as 3 and "rc1" reads as
        // 0.
        String digits = index < parts.length ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }
}
