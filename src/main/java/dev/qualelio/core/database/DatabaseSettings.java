/*
 * Turns the database part of the YAML configuration into a JDBC URL, credentials, a display label
 * and, for SQLite, the resolved file path. The section is read from database, falling back to
 * storage, and its type picks which branch builds the record.
 */
package dev.qualelio.core.database;

import dev.qualelio.core.api.database.DatabaseType;

import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public record DatabaseSettings(DatabaseType type,
                               String jdbcUrl,
                               String username,
                               String password,
                               String displayName,
                               Path sqlitePath) {

    public static DatabaseSettings from(YamlConfiguration configuration, Path dataFolder) {
        ConfigurationSection databaseSection = configuration.getConfigurationSection("database");
        if (databaseSection == null) {
            databaseSection = configuration.getConfigurationSection("storage");
        }
        if (databaseSection == null) {
            throw new IllegalStateException("Missing database or storage section in config.yml");
        }

        // Upper-casing lets sqlite match SQLITE; an unknown name makes valueOf throw
        // IllegalArgumentException, and any type other than SQLite takes the MySQL branch.
        String typeName = databaseSection.getString("type", DatabaseType.SQLITE.name()).toUpperCase(Locale.ROOT);
        DatabaseType databaseType = DatabaseType.valueOf(typeName);

        if (databaseType == DatabaseType.SQLITE) {
            ConfigurationSection sqliteSection = databaseSection.getConfigurationSection("sqlite");
            String relativeFile = sqliteSection == null ? "storage/helioscore.db" : sqliteSection.getString("file", "storage/helioscore.db");
            // Example: data folder /srv/plugins/HeliosCore with the default file gives
            // jdbc:sqlite:/srv/plugins/HeliosCore/storage/helioscore.db and display name SQLite
            // (helioscore.db); the empty credentials go unused.
            Path sqliteFile = dataFolder.resolve(relativeFile).normalize();
            String jdbcUrl = "jdbc:sqlite:" + sqliteFile.toAbsolutePath();
            return new DatabaseSettings(databaseType, jdbcUrl, "", "", "SQLite (" + sqliteFile.getFileName() + ")", sqliteFile);
        }

        ConfigurationSection mysqlSection = databaseSection.getConfigurationSection("mysql");
        if (mysqlSection == null) {
            throw new IllegalStateException("Missing database.mysql section in config.yml");
        }

        String host = mysqlSection.getString("host", "localhost");
        int port = mysqlSection.getInt("port", 3306);
        String database = mysqlSection.getString("database", "helioscore");
        String username = mysqlSection.getString("username", "root");
        String password = mysqlSection.getString("password", "");
        String parameters = mysqlSection.getString("parameters", "?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC");
        // A leading question mark is added, so useSSL=true becomes ?useSSL=true, while a blank
        // value adds nothing after the database name.
        if (!parameters.isBlank() && !parameters.startsWith("?")) {
            parameters = "?" + parameters;
        }

        String jdbcUrl = "jdbc:mysql://%s:%d/%s%s".formatted(host, port, database, parameters);
        // The display name shows host, port and database only, never the credentials, and
        // sqlitePath is null so no directory is prepared.
        return new DatabaseSettings(databaseType, jdbcUrl, username, password, "MySQL (%s:%d/%s)".formatted(host, port, database), null);
    }
}
