/*
 * YAML-backed config holding a Bukkit YamlConfiguration in memory. reload makes sure the file
 * exists and then parses it, and save writes the current configuration back to the same path.
 */
package dev.qualelio.core.config;

import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlConfigFile extends ConfigFile<YamlConfiguration> {

    private YamlConfiguration configuration = new YamlConfiguration();

    public YamlConfigFile(JavaPlugin plugin, String relativePath, boolean copyDefault) {
        super(plugin, relativePath, copyDefault);
    }

    public YamlConfiguration configuration() {
        return configuration;
    }

    @Override
    public YamlConfiguration value() {
        return configuration;
    }

    @Override
    public void reload() {
        ensureExists();
        // Each reload replaces the configuration object, so callers must fetch configuration()
        // again afterwards to see new values.
        this.configuration = YamlConfiguration.loadConfiguration(path().toFile());
    }

    @Override
    public void save() {
        try {
            configuration.save(path().toFile());
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save YAML file " + relativePath(), exception);
        }
    }
}
