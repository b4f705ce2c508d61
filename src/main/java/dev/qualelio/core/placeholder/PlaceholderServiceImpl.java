/*
 * Keeps a registry of placeholder providers keyed by plugin id and resolves tokens of the form
 * <pluginId>_<identifier> by splitting at the first underscore and handing the rest to the
 * matching provider. resolve turns every miss into an empty string. resolveRaw returns null
 * instead, so the PlaceholderAPI expansion can apply its own default. tryRegisterPapi loads the
 * expansion class by name only when the PlaceholderAPI plugin is installed, and papiActive reports
 * whether that registration succeeded.
 */
package dev.qualelio.core.placeholder;

import dev.qualelio.core.api.placeholder.PlaceholderProvider;
import dev.qualelio.core.api.placeholder.PlaceholderService;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderServiceImpl implements PlaceholderService {

    private final JavaPlugin plugin;
    private final Map<String, PlaceholderProvider> providers = new ConcurrentHashMap<>();
    /**
     * Set only by tryRegisterPapi, and stays false when PlaceholderAPI is absent or registration
     * throws or returns false.
     */
    private boolean papiExpansionRegistered = false;

    public PlaceholderServiceImpl(final JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Call after startup to expose all providers through a PAPI expansion.
     * Safe to call even if PAPI is not present — it silently no-ops in that case.
     */
    public void tryRegisterPapi() {
        if (!isPapiPresent()) {
            return;
        }
        // Any Throwable, including a linkage error from a PlaceholderAPI class, is caught and
        // logged, so startup continues with papiExpansionRegistered unchanged.
        try {
            // Use reflection so the expansion class is only loaded
            // when PAPI is actually present.
            final Class<?> expansionClass = Class.forName(
                    "dev.qualelio.core.placeholder.HeliosPapiExpansion",
                    true,
                    plugin.getClass().getClassLoader()
            );
            final Constructor<?> ctor = expansionClass.getConstructor(
                    JavaPlugin.class,
                    PlaceholderServiceImpl.class
            );
            final Object expansion = ctor.newInstance(plugin, this);
            // register is also invoked reflectively, so this class never names PlaceholderAPI
            // types; a null result counts as not registered.
            final Boolean ok = (Boolean) expansionClass.getMethod("register").invoke(expansion);
            papiExpansionRegistered = Boolean.TRUE.equals(ok);
            if (papiExpansionRegistered) {
                plugin.getLogger().info("PlaceholderAPI expansion registered — %helios_*% placeholders are now active.");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to register PAPI expansion: " + t.getMessage());
        }
    }

    @Override
    public void register(final PlaceholderProvider provider) {
        // Keyed by the provider's own plugin id, so a second provider with the same id replaces
        // the first.
        providers.put(provider.pluginId(), provider);
    }

    @Override
    public void unregister(final String pluginId) {
        providers.remove(pluginId);
    }

    @Override
    public String resolve(final OfflinePlayer player, final String placeholder) {
        if (placeholder == null || placeholder.isBlank()) {
            return "";
        }
        // Only the first underscore separates the parts, so "econ_balance_top" gives plugin id
        // "econ" and identifier "balance_top".
        final int sep = placeholder.indexOf('_');
        if (sep < 0) {
            return "";
        }
        final String pluginId = placeholder.substring(0, sep);
        final String identifier = placeholder.substring(sep + 1);
        final PlaceholderProvider provider = providers.get(pluginId);
        if (provider == null) {
            return "";
        }
        final String resolved = provider.resolve(player, identifier);
        return resolved != null ? resolved : "";
    }

    @Override
    public List<String> registeredProviders() {
        // Returns a snapshot of the ids at call time in no set order; later registrations do not
        // appear in it.
        return Collections.unmodifiableList(List.copyOf(providers.keySet()));
    }

    @Override
    public boolean papiActive() {
        return papiExpansionRegistered;
    }

    /** Accessor for {@link HeliosPapiExpansion}; returns null when no provider matches. */
    public String resolveRaw(final OfflinePlayer player, final String pluginId, final String identifier) {
        final PlaceholderProvider provider = providers.get(pluginId);
        if (provider == null) return null;
        return provider.resolve(player, identifier);
    }

    private boolean isPapiPresent() {
        return plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
    }
}
