/*
 * JSON-backed config whose content is a single top-level object kept in memory. reload reads it
 * from disk, and save writes it back with pretty printing.
 */
package dev.qualelio.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.plugin.java.JavaPlugin;

public final class JsonConfigFile extends ConfigFile<JsonObject> {

    /**
     * HTML escaping is off, so characters such as < and = stay literal in saved files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private JsonObject root = new JsonObject();

    public JsonConfigFile(JavaPlugin plugin, String relativePath, boolean copyDefault) {
        super(plugin, relativePath, copyDefault);
    }

    public JsonObject root() {
        return root;
    }

    @Override
    protected void writeBlankFile() throws IOException {
        // A newly created file gets an empty object, so the read that follows parses it as {}
        // rather than as empty input.
        Files.writeString(path(), GSON.toJson(new JsonObject()), StandardCharsets.UTF_8);
    }

    @Override
    public JsonObject value() {
        return root;
    }

    @Override
    public void reload() {
        ensureExists();
        try (Reader reader = Files.newBufferedReader(path(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // reload replaces root with a new object, so references obtained from root() before a
            // reload no longer reflect the file. A top-level array or any other non-object content
            // yields an empty object.
            this.root = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (IOException | JsonParseException exception) {
            throw new IllegalStateException("Failed to read JSON file " + relativePath(), exception);
        }
    }

    @Override
    public void save() {
        try (Writer writer = Files.newBufferedWriter(path(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            GSON.toJson(root, writer);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save JSON file " + relativePath(), exception);
        }
    }
}
