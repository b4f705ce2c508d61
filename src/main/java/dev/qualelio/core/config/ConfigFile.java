/*
 * Base for a config file under the plugin's data folder. It holds the normalized relative path and
 * the resolved location, and leaves reading and saving to subclasses. ensureExists runs before
 * reading and makes sure a file is on disk, either a bundled default or a new empty file.
 */
package dev.qualelio.core.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class ConfigFile<T> {

    private final JavaPlugin plugin;
    private final String relativePath;
    private final Path path;
    private final boolean copyDefault;

    protected ConfigFile(JavaPlugin plugin, String relativePath, boolean copyDefault) {
        this.plugin = plugin;
        // Backslashes become forward slashes, so the same string works as a resource name in the
        // plugin jar and as a path.
        this.relativePath = relativePath.replace('\\', '/');
        this.path = plugin.getDataFolder().toPath().resolve(this.relativePath);
        this.copyDefault = copyDefault;
    }

    public final String relativePath() {
        return relativePath;
    }

    public final Path path() {
        return path;
    }

    protected final void ensureExists() {
        try {
            Path parent = this.path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            if (Files.exists(this.path)) {
                return;
            }
            // The bundled copy is used only when requested and present. Otherwise an empty file is
            // created and handed to writeBlankFile, which does nothing unless a subclass overrides
            // it.
            if (copyDefault && plugin.getResource(relativePath) != null) {
                plugin.saveResource(relativePath, false);
                return;
            }
            Files.createFile(this.path);
            writeBlankFile();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to prepare config file " + relativePath, exception);
        }
    }

    protected void writeBlankFile() throws IOException {}

    public abstract T value();

    public abstract void reload();

    public abstract void save();
}
