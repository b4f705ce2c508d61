/*
 * A plugin's resolver that turns an identifier into text for a given player.
 */
package dev.qualelio.core.api.placeholder;

import org.bukkit.OfflinePlayer;

public interface PlaceholderProvider {
    String pluginId();

    String resolve(OfflinePlayer player, String identifier);
}
