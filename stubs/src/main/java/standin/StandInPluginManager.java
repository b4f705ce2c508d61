/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPluginLoader;

/** Holds the plugins and permissions, and dispatches events to @EventHandler methods by priority. */
public final class StandInPluginManager implements PluginManager {
    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    private final StandInServer server;
    private final JavaPluginLoader loader = new JavaPluginLoader();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    Collection<Permission> permissions() {
        return permissions.values();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made, unlike Bukkit, which throws IllegalStateException when a
        // synchronous event is fired off the main thread or an asynchronous one is fired on it.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) {
                continue;
            }
            try {
                listener.callEvent(event);
            } catch (Throwable throwable) {
                Throwable cause = throwable instanceof EventException ? throwable.getCause() : throwable;
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + listener.getPlugin().getName(), cause);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        LOGGER.info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            loader.enablePlugin(plugin);
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            LOGGER.info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                loader.disablePlugin(plugin);
            } catch (Throwable throwable) {
                LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are registered even for a plugin that is not enabled; Bukkit throws
        // IllegalPluginAccessException in that case.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<?> eventType = method.getParameterTypes()[0];
            method.setAccessible(true);
            try {
                HandlerList handlers = (HandlerList) eventType.getMethod("getHandlerList").invoke(null);
                handlers.register(new RegisteredListener(listener, (target, event) -> {
                    if (!eventType.isInstance(event)) {
                        return;
                    }
                    try {
                        method.invoke(target, event);
                    } catch (InvocationTargetException exception) {
                        throw new EventException(exception.getCause());
                    } catch (IllegalAccessException exception) {
                        throw new EventException(exception);
                    }
                }, handler.priority(), plugin, handler.ignoreCancelled()));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("No static getHandlerList method on " + eventType.getName(), exception);
            }
        }
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission perm) {
        if (permissions.putIfAbsent(perm.getName().toLowerCase(Locale.ROOT), perm) != null) {
            throw new IllegalArgumentException("The permission " + perm.getName() + " is already defined!");
        }
    }
}
