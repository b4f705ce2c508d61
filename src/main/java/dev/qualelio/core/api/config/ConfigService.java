/*
 * Contract for loading YAML and JSON config files by relative path, optionally copying a default
 * from the jar, then finding loaded files, listing them and reloading all of them.
 */
package dev.qualelio.core.api.config;

import dev.qualelio.core.config.JsonConfigFile;
import dev.qualelio.core.config.YamlConfigFile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

public interface ConfigService {
    YamlConfigFile loadYaml(String relativePath, boolean copyDefaultFromJar);

    JsonConfigFile loadJson(String relativePath, boolean copyDefaultFromJar);

    Optional<YamlConfigFile> findYaml(String relativePath);

    Optional<JsonConfigFile> findJson(String relativePath);

    Collection<String> loadedFiles();

    void reloadAll();

    Path resolve(String relativePath);
}
