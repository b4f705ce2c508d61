/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Makes, enables and disables plugins for the stand-in server. */
public final class JavaPluginLoader {

    public JavaPlugin loadPlugin(Server server, PluginMeta meta, File dataFolder) throws ReflectiveOperationException {
        Class<?> main = Class.forName(meta.getMainClass(), true, Thread.currentThread().getContextClassLoader());
        JavaPlugin plugin = (JavaPlugin) main.getConstructor().newInstance();
        plugin.init(server, meta, dataFolder);
        return plugin;
    }

    /**
     * Bukkit's loader also fires PluginEnableEvent and logs onEnable errors.
     */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
