/*
 * Checks the /hcore database subcommand on the default SQLite backend, on a MySQL setting whose
 * pool cannot be built, and on a real MySQL server when one is listening locally. Each test starts
 * its own server in the temp folder and closes it with try-with-resources. The MySQL test skips
 * itself rather than failing when nothing accepts connections on the port, and drops the profile
 * table first so join counts start from zero.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.qualelio.core.api.database.DatabaseType;
import dev.qualelio.core.profile.PlayerProfileServiceImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MySQL runs against the MariaDB on this machine: database helioscore, user helios, password helios (.ci/run makes them). */
class DatabaseTest {
    /**
     * SSL is turned off and public key retrieval allowed so the driver can log in with a password
     * on a local server.
     */
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/helioscore?useSSL=false&allowPublicKeyRetrieval=true";

    @TempDir
    Path directory;

    @Test
    void statusAndTestOnSqlite() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            String status = test.console("hcore database");
            assertTrue(status.contains("Backend: SQLite (helioscore.db)"), status);
            // Before any test the last-error line says so; after a passing test it reads
            // Connection OK, and an unknown action prints the usage line.
            assertTrue(status.contains("Last error: Not tested yet"), status);
            assertTrue(test.console("hcore db test").contains("Database connection test passed."));
            assertTrue(test.console("hcore database status").contains("Last error: Connection OK"));
            assertTrue(test.console("hcore database drop").contains("Usage: /hcore database [status|test]"));
        }
    }

    @Test
    void testReportsAMysqlPoolThatCouldNotBeBuilt() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            // MySQL is pointed at a free local port, so nothing answers there.
            File file = directory.resolve("plugins/HeliosCore/config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("database.type", "mysql");
            config.set("database.mysql.host", "127.0.0.1");
            config.set("database.mysql.port", TestServer.freePort());
            config.save(file);
            // The reload throws IllegalStateException out of the console command; the message
            // argument only labels the assertion.
            assertThrows(IllegalStateException.class, () -> test.console("hcore reload"), "the profile table cannot be prepared");
            // After the failed reload, the test action reports the missing pool instead of trying
            // to connect.
            String answer = test.console("hcore database test");
            assertTrue(answer.contains("Connection test failed: Database connection pool is not initialised."), answer);
        }
    }

    @Test
    void statusTestAndProfilesOnMysql() throws Exception {
        assumeTrue(mariaDbListening(), "MariaDB is not running on 127.0.0.1:3306");
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "helios", "helios")) {
            // Dropping the table makes the join count start from zero for this run.
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS helioscore_profiles");
        }
        Map<String, Object> mysql = Map.of("database.type", "mysql", "database.mysql.host", "127.0.0.1",
                "database.mysql.username", "helios", "database.mysql.password", "helios");
        try (TestServer test = TestServer.start(directory, mysql)) {
            assertEquals(DatabaseType.MYSQL, test.helios.databases().type());
            assertTrue(test.console("hcore database").contains("Backend: MySQL (127.0.0.1:3306/helioscore)"));
            assertTrue(test.console("hcore database test").contains("Database connection test passed."));

            // Two joins with a quit between; clearing the cache forces the profile to be read back
            // from MySQL, so a count of 2 and no save failures show both joins were stored.
            test.server.join("Alice");
            test.server.quit("Alice");
            test.server.join("Alice");
            PlayerProfileServiceImpl profiles = (PlayerProfileServiceImpl) test.helios.profiles();
            profiles.clearCache();
            assertEquals(2, profiles.profile(test.server.player("Alice")).joinCount());
            assertEquals(0, profiles.saveFailureCount());
        }
    }

    private static boolean mariaDbListening() {
        try (Socket socket = new Socket()) {
            // A 500 ms connect timeout; any exception, a refused connection included, counts as
            // not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 500);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
}
