/*
 * Finds players by name, online or known. It returns a PlayerLookupResult that separates a unique
 * match, several matches and none. It also lists online names and gives display names with a
 * fallback.
 */
package dev.qualelio.core.api.player;

import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public interface PlayerService {
    PlayerLookupResult<Player> findOnlinePlayer(String name);

    PlayerLookupResult<OfflinePlayer> findKnownPlayer(String name);

    List<Player> searchOnlinePlayers(String term);

    List<String> onlinePlayerNames();

    String displayName(OfflinePlayer player, String fallbackName);
}
