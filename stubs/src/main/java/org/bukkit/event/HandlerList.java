/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // This stub keeps duplicates; Bukkit throws IllegalStateException when a listener is
        // registered twice.
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(listener -> listener.getPlugin() == plugin);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL_LISTS.forEach(list -> list.unregister(plugin));
    }

    public RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }
}
