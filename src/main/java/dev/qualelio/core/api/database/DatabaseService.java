/*
 * Contract for a SQLite or MySQL backend: opening JDBC connections, checking connectivity,
 * reporting the last error, reloading and closing.
 */
package dev.qualelio.core.api.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseService {
    DatabaseType type();

    String describe();

    Connection openConnection() throws SQLException;

    boolean isConnected();

    boolean testConnection();

    String lastError();

    void reload();

    void close();
}
