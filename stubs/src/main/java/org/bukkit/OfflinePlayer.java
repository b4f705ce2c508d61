/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastSeen();

    int getStatistic(Statistic statistic) throws IllegalArgumentException;
}
