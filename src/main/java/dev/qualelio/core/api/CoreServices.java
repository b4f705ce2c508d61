/*
 * Static helpers that look up services in the Bukkit ServicesManager and wrap the result in
 * Optional, so an unregistered service becomes empty rather than null. The Plugin overloads go
 * through the Server overloads, and require builds on find and throws when nothing is found.
 */
package dev.qualelio.core.api;

import java.util.Optional;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class CoreServices {
    private CoreServices() {
    }

    public static <T> Optional<T> find(Plugin corePlugin, Class<T> serviceType) {
        return find(corePlugin.getServer(), serviceType);
    }

    public static <T> Optional<T> find(Server server, Class<T> serviceType) {
        return Optional.ofNullable(server.getServicesManager().load(serviceType));
    }

    public static Optional<Object> find(Plugin corePlugin, String ownerPluginName, String serviceInterfaceName) {
        Plugin ownerPlugin = corePlugin.getServer().getPluginManager().getPlugin(ownerPluginName);
        if (ownerPlugin == null) {
            return Optional.empty();
        }

        try {
            // Loading through the owner plugin's class loader lets a class from that plugin
            // resolve by name. A name it cannot load gives empty, just as a missing owner plugin
            // does.
            Class<?> serviceInterface = Class.forName(serviceInterfaceName, true, ownerPlugin.getClass().getClassLoader());
            return Optional.ofNullable(corePlugin.getServer().getServicesManager().load(serviceInterface));
        } catch (ClassNotFoundException ignored) {
            return Optional.empty();
        }
    }

    public static <T> T require(Plugin corePlugin, Class<T> serviceType) {
        return require(corePlugin.getServer(), serviceType);
    }

    public static <T> T require(Server server, Class<T> serviceType) {
        // An absent service becomes an IllegalStateException that names the requested type.
        return find(server, serviceType)
                .orElseThrow(() -> new IllegalStateException(
                        "Required service is not available: " + serviceType.getName()
                                + ". Make sure HeliosCore is enabled first."
                ));
    }
}
