/*
 * Registry that hands out one YAML or JSON config object per normalized relative path. It creates
 * the object on the first request and reloads it from disk on every load call. Every method that
 * touches the two maps is synchronized on this instance, so loads, lookups and reloadAll do not
 * interleave.
 */
package dev.qualelio.core.config;

import dev.qualelio.core.api.config.ConfigService;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigServiceImpl implements ConfigService {

    private final JavaPlugin plugin;
    private final Map<String, YamlConfigFile> yamlFiles = new LinkedHashMap<>();
    private final Map<String, JsonConfigFile> jsonFiles = new LinkedHashMap<>();

    public ConfigServiceImpl(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized YamlConfigFile loadYaml(String relativePath, boolean copyDefault) {
        String normalizedPath = normalize(relativePath);
        // copyDefault only matters when the entry is first created. A later load of the same path
        // reuses the existing object and ignores the flag.
        YamlConfigFile file = yamlFiles.computeIfAbsent(normalizedPath, key -> new YamlConfigFile(plugin, key, copyDefault));
        file.reload();
        return file;
    }

    @Override
    public synchronized JsonConfigFile loadJson(String relativePath, boolean copyDefault) {
        String normalizedPath = normalize(relativePath);
        JsonConfigFile file = jsonFiles.computeIfAbsent(normalizedPath, key -> new JsonConfigFile(plugin, key, copyDefault));
        file.reload();
        return file;
    }

    @Override
    public synchronized Optional<YamlConfigFile> findYaml(String relativePath) {
        // find never creates or reads a file; it returns empty for any path not yet loaded.
        return Optional.ofNullable(yamlFiles.get(normalize(relativePath)));
    }

    @Override
    public synchronized Optional<JsonConfigFile> findJson(String relativePath) {
        return Optional.ofNullable(jsonFiles.get(normalize(relativePath)));
    }

    @Override
    public synchronized Collection<String> loadedFiles() {
        // YAML paths come first, and each map keeps its load order. The result is a fresh
        // unmodifiable list, not a live view.
        return Stream.concat(yamlFiles.keySet().stream(), jsonFiles.keySet().stream()).toList();
    }

    @Override
    public synchronized void reloadAll() {
        yamlFiles.values().forEach(YamlConfigFile::reload);
        jsonFiles.values().forEach(JsonConfigFile::reload);
    }

    @Override
    public Path resolve(String relativePath) {
        return plugin.getDataFolder().toPath().resolve(normalize(relativePath));
    }

    private String normalize(String relativePath) {
        return relativePath.replace('\\', '/');
    }
}
