/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** A console server in a folder: loads plugins from their plugin.yml, runs commands, lets players join and quit. */
public final class StandInServer implements Server {
    private record Meta(String getName, String getMainClass, String getVersion, List<String> getAuthors, String getAPIVersion)
            implements PluginMeta {
    }

    private final Path directory;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInMessenger messenger = new StandInMessenger();
    private final List<World> worlds = List.of(() -> "world");
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final StandInSender console = new StandInSender();

    private StandInServer(Path directory) {
        this.directory = directory;
    }

    /** Starts a server in the folder (its plugins live in plugins/) and makes it the one Bukkit answers for. */
    public static StandInServer start(Path directory) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setFormatter(new SimpleFormatter());
        }
        StandInServer server = new StandInServer(directory);
        Bukkit.setServer(server);
        server.getUpdateFolderFile().mkdirs();
        return server;
    }

    /** Loads a plugin from the text of its plugin.yml, as Paper would from the plugin's jar. */
    public JavaPlugin loadPlugin(Reader pluginYml) throws ReflectiveOperationException {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(pluginYml);
        Meta meta = new Meta(description.getString("name", ""), description.getString("main", ""),
                description.getString("version", ""), description.getStringList("authors"), description.getString("api-version", null));
        JavaPlugin plugin = new JavaPluginLoader().loadPlugin(this, meta, pluginsFolder().resolve(meta.getName()).toFile());
        // The permissions section of plugin.yml is not read, so its nodes and defaults stay
        // unknown unless the plugin adds them itself; Paper registers them.
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String label : declared == null ? List.<String>of() : declared.getKeys(false)) {
            // Only aliases and usage are read from each command entry; description, permission and
            // permission message stay unset, so no permission from plugin.yml is checked when the
            // command runs.
            PluginCommand command = new PluginCommand(plugin);
            command.setAliases(declared.getStringList(label + ".aliases"));
            command.setUsage(declared.getString(label + ".usage", ""));
            commands.put(label.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        }
        pluginManager.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    public void enable(Plugin plugin) {
        callSync(() -> {
            pluginManager.enablePlugin(plugin);
            return null;
        });
    }

    /** Disables the plugins, last loaded first, and stops the server's threads. */
    public void stop() {
        callSync(() -> {
            List<Plugin> loaded = Arrays.asList(pluginManager.getPlugins());
            for (int i = loaded.size() - 1; i >= 0; i--) {
                pluginManager.disablePlugin(loaded.get(i));
            }
            return null;
        });
        scheduler.shutdown();
    }

    /** Runs the call on the main thread and waits for its result. */
    public <T> T callSync(Callable<T> call) {
        try {
            return scheduler.isPrimaryThread() ? call.call() : scheduler.mainExecutor().submit(call).get();
        } catch (ExecutionException exception) {
            throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Runs a command line (with or without a slash) as the sender on the main thread; false when no command has its label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        return callSync(() -> dispatchCommand(sender, commandLine));
    }

    public StandInSender console() {
        return console;
    }

    /** The player of that name, known from an earlier join or made now (offline). */
    public StandInPlayer player(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return players.computeIfAbsent(id, key -> new StandInPlayer(this, key, name));
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = player(name);
        return callSync(() -> {
            player.setOnline(true);
            // Only the join event is fired; no pre-login or login event comes first, so no plugin
            // can refuse the join.
            pluginManager.callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game")));
            return player;
        });
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        callSync(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player, Component.text(name + " left the game")));
            player.setOnline(false);
            return null;
        });
    }

    private Path pluginsFolder() {
        return directory.resolve("plugins");
    }

    @Override
    public String getVersion() {
        return "HeliosCore stand-in server (MC: 1.21.4)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public File getUpdateFolderFile() {
        return pluginsFolder().resolve("update").toFile();
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player == null ? null : player.getPlayer();
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only the bare label or alias is looked up; the plugin-prefixed form Bukkit also accepts,
        // such as name:label, returns false here.
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer known = players.get(id);
        return known != null ? known : new StandInPlayer(this, id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public File getWorldContainer() {
        return directory.toFile();
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The owner and title are dropped; the returned inventory knows only its size.
        return () -> size;
    }

    @Override
    public Component motd() {
        return Component.text("A HeliosCore stand-in server");
    }

    @Override
    public double[] getTPS() {
        // Fixed values: the server always reports full ticks per second, whatever the load.
        return new double[] {20.0D, 20.0D, 20.0D};
    }
}
