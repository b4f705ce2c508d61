/*
 * Keeps one HikariCP connection pool for either an SQLite file or a MySQL server, built from the
 * plugin's YAML configuration. reload closes any old pool, reads fresh settings, creates the
 * SQLite directory and builds a new pool; openConnection and testConnection then draw from it.
 * Before the first reload there is no pool, so openConnection throws and type reports SQLite.
 */
package dev.qualelio.core.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.qualelio.core.api.database.DatabaseService;
import dev.qualelio.core.api.database.DatabaseType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DatabaseServiceImpl implements DatabaseService {

    private final JavaPlugin plugin;
    /**
     * Read again on every reload, so configuration edits take effect without recreating the
     * service.
     */
    private final Supplier<YamlConfiguration> configurationSupplier;
    private DatabaseSettings settings;
    private HikariDataSource dataSource;
    private String lastError = "Not tested yet";

    public DatabaseServiceImpl(JavaPlugin plugin, Supplier<YamlConfiguration> configurationSupplier) {
        this.plugin = plugin;
        this.configurationSupplier = configurationSupplier;
    }

    @Override
    public DatabaseType type() {
        return settings == null ? DatabaseType.SQLITE : settings.type();
    }

    @Override
    public String describe() {
        return settings == null ? "Unconfigured" : settings.displayName();
    }

    @Override
    public Connection openConnection() throws SQLException {
        if (dataSource == null || dataSource.isClosed()) {
            throw new SQLException("Database connection pool is not initialised.");
        }
        return dataSource.getConnection();
    }

    @Override
    public boolean isConnected() {
        return dataSource != null && !dataSource.isClosed() && dataSource.isRunning();
    }

    @Override
    public boolean testConnection() {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT 1");
             ResultSet resultSet = statement.executeQuery()) {
            // A row from SELECT 1 proves the round trip; any SQLException, including the
            // uninitialised-pool one from openConnection, is stored in lastError rather than
            // thrown.
            boolean success = resultSet.next();
            lastError = success ? "Connection OK" : "No result returned";
            return success;
        } catch (SQLException exception) {
            lastError = exception.getMessage();
            return false;
        }
    }

    @Override
    public String lastError() {
        return lastError;
    }

    @Override
    public void reload() {
        closePool();
        // If parsing throws, the old pool is already closed and settings keeps its previous value,
        // leaving the service with no pool.
        settings = DatabaseSettings.from(configurationSupplier.get(), plugin.getDataFolder().toPath());
        ensureSqliteDirectory();
        lastError = "Not tested yet";
        // buildPool catches its own failures, so reload returns normally even when no pool was
        // created; isConnected or lastError tell the outcome.
        buildPool();
    }

    @Override
    public void close() {
        closePool();
        lastError = "Closed";
    }

    private void buildPool() {
        HikariConfig config = new HikariConfig();
        if (settings.type() == DatabaseType.SQLITE) {
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl(settings.jdbcUrl());
            // SQLite allows a single writer, so one pooled connection serialises all access.
            config.setMaximumPoolSize(1);
            config.setConnectionTestQuery("SELECT 1");
        } else {
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl(settings.jdbcUrl());
            config.setUsername(settings.username());
            config.setPassword(settings.password());
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            // Values are milliseconds: 5 s to get a connection, idle connections retired after 10
            // min, each connection replaced after 30 min.
            config.setConnectionTimeout(5_000L);
            config.setIdleTimeout(600_000L);
            config.setMaxLifetime(1_800_000L);
        }
        config.setPoolName("HeliosCore-DB");
        try {
            // If construction fails, no open pool is assigned, so openConnection keeps throwing
            // and the message is both logged and kept in lastError.
            this.dataSource = new HikariDataSource(config);
        } catch (Exception exception) {
            lastError = exception.getMessage();
            plugin.getLogger().severe("Failed to initialise database pool: " + exception.getMessage());
        }
    }

    private void closePool() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            // Nulling the field makes isConnected false and openConnection throw until buildPool
            // succeeds.
            dataSource = null;
        }
    }

    private void ensureSqliteDirectory() {
        if (settings.type() != DatabaseType.SQLITE || settings.sqlitePath() == null) {
            return;
        }
        try {
            Path parent = settings.sqlitePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (Exception exception) {
            // Rethrown unchecked so the failure surfaces from reload before any pool is built.
            throw new IllegalStateException("Failed to prepare SQLite directory", exception);
        }
    }
}
