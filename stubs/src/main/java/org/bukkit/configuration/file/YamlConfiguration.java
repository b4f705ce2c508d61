/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML files read and written through SnakeYAML. */
public class YamlConfiguration extends MemorySection {

    /**
     * Unlike Bukkit, the save options ignore options(): there is no header and no comment output.
     */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Map<String, Object> values = toMap(this);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Files.writeString(file.toPath(), values.isEmpty() ? "" : new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }

    /** Reads the file into this configuration; unlike loadConfiguration, a file that is not valid YAML is an error. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            read(reader);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException exception) {
            // A missing file also lands here and is logged as SEVERE, whereas Bukkit skips a
            // FileNotFoundException without logging.
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, exception);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.read(reader);
        } catch (YAMLException exception) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return configuration;
    }

    private void read(Reader reader) {
        if (new Yaml().load(reader) instanceof Map<?, ?> values) {
            fill(this, values);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            values.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return values;
    }
}
