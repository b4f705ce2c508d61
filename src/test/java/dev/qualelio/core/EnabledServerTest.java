package dev.qualelio.core;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets HeliosCore enabled with its default config on a fresh stand-in server in a folder of its own. */
abstract class EnabledServerTest {
    @TempDir
    Path directory;
    TestServer test;

    @BeforeEach
    void startServer() throws Exception {
        test = TestServer.start(directory);
    }

    @AfterEach
    void stopServer() {
        // Closing after each test keeps one test's server from carrying over into the next.
        test.close();
    }
}
