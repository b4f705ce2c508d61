package dev.qualelio.core.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion that exposes all Helios-registered placeholder providers
 * as {@code %helios_<pluginId>_<identifier>%} PAPI tokens.
 *
 * Registered lazily by {@link PlaceholderServiceImpl#tryRegisterPapi()}.
 * The class is only loaded (via reflection) when PlaceholderAPI is present on the
 * server, so it is safe to ship in the JAR even without PAPI installed.
 */
public final class HeliosPapiExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final PlaceholderServiceImpl service;

    public HeliosPapiExpansion(final JavaPlugin plugin, final PlaceholderServiceImpl service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "helios";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Example Studio";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // keep registered across PAPI reloads
    }

    /**
     * Called by PAPI when it encounters {@code %helios_<rawParams>%}.
     * We split the first underscore to determine the provider id and forward the rest.
     *
     * @param params everything after {@code %helios_} and before {@code %}
     */
    @Override
    public @Nullable String onRequest(final OfflinePlayer player, final @NotNull String params) {
        // Splits at the first underscore only, so a plugin id cannot contain '_' but an identifier
        // can. For example, "shop_top_1" gives plugin id "shop" and identifier "top_1".
        final int sep = params.indexOf('_');
        if (sep < 0) {
            return null; // malformed — let PAPI fill with default / empty
        }
        final String pluginId = params.substring(0, sep);
        final String identifier = params.substring(sep + 1);
        // Null is passed through when no provider matches the id or the provider returns null.
        // This differs from resolve(), which turns every miss into "".
        return service.resolveRaw(player, pluginId, identifier);
    }
}
