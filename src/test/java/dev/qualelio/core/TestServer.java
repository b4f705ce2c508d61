package dev.qualelio.core;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInSender;
import standin.StandInServer;

/** HeliosCore enabled from its plugin.yml on a stand-in server in a folder, with config.yml keys set beforehand. */
final class TestServer implements AutoCloseable {
    /** A plugin that a test supplies under any name (LuckPerms, Vault, PlaceholderAPI, a listener). */
    public static final class ProviderPlugin extends JavaPlugin {
    }

    final StandInServer server;
    final Path directory;
    HeliosCorePlugin helios;

    private TestServer(Path directory) {
        this.directory = directory;
        this.server = StandInServer.start(directory);
    }

    /** A server with no HeliosCore config.yml yet, whose HeliosCore is not loaded yet. */
    static TestServer bare(Path directory) {
        return new TestServer(directory);
    }

    /** A server whose HeliosCore is not loaded yet: the test supplies plugins first, then calls enableHelios. */
    static TestServer create(Path directory, Map<String, Object> config) throws Exception {
        TestServer test = bare(directory);
        YamlConfiguration defaults;
        try (InputStreamReader reader = new InputStreamReader(
                TestServer.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(reader);
        }
        // The port is free only when this runs; its socket is closed again before HeliosCore binds
        // it, so another process could take it in between.
        defaults.set("dashboard.port", freePort());
        defaults.set("dashboard.public-host", "127.0.0.1");
        // Test keys are set last, so they override both the bundled defaults and the dashboard
        // port and host set above.
        config.forEach(defaults::set);
        defaults.save(directory.resolve("plugins/HeliosCore/config.yml").toFile());
        return test;
    }

    static TestServer start(Path directory, Map<String, Object> config) throws Exception {
        return create(directory, config).enableHelios();
    }

    static TestServer start(Path directory) throws Exception {
        return start(directory, Map.of());
    }

    TestServer enableHelios() throws Exception {
        try (InputStreamReader pluginYml = new InputStreamReader(
                TestServer.class.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            // The cast holds only while the main class in plugin.yml is HeliosCorePlugin.
            helios = (HeliosCorePlugin) server.loadPlugin(pluginYml);
        }
        server.enable(helios);
        return this;
    }

    /**
     * Every supplied plugin reports version 1.0.0, the installed version the updater tests compare
     * against.
     */
    JavaPlugin supply(String name) throws Exception {
        JavaPlugin plugin = server.loadPlugin(new StringReader(
                "name: " + name + "\nmain: " + ProviderPlugin.class.getName() + "\nversion: 1.0.0\n"));
        server.enable(plugin);
        return plugin;
    }

    /** Runs the line as the console and returns what the console was sent meanwhile. */
    String console(String line) {
        return run(server.console(), line);
    }

    /** Runs the line as the sender and returns what the sender was sent meanwhile. */
    String run(StandInSender sender, String line) {
        List<String> messages = sender.messages();
        // Only messages added after this index are returned. That needs messages() to give the
        // list that keeps growing, since it is read again after dispatch.
        int before = messages.size();
        server.dispatch(sender, line);
        return String.join("\n", messages.subList(before, messages.size()));
    }

    int dashboardPort() {
        return helios.dashboard().port();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
