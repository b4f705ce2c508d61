/*
 * Backends that DatabaseService.type() reports: SQLite or MySQL.
 */
package dev.qualelio.core.api.database;

public enum DatabaseType {
    SQLITE,
    MYSQL
}
