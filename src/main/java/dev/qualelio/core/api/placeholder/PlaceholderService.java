/*
 * Registry of placeholder providers keyed by owner plugin id. It resolves placeholders in text and
 * exposes papiActive.
 */
package dev.qualelio.core.api.placeholder;

import java.util.List;

import org.bukkit.OfflinePlayer;

public interface PlaceholderService {
    void register(PlaceholderProvider provider);

    void unregister(String ownerPluginId);

    String resolve(OfflinePlayer player, String text);

    List<String> registeredProviders();

    boolean papiActive();
}
