/*
 * Resolves a player, given as an OfflinePlayer or as a UUID with a fallback name, to a profile
 * snapshot or its cards, and manages card providers and the cache count.
 */
package dev.qualelio.core.api.profile;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public interface PlayerProfileService {
    PlayerProfileSnapshot profile(OfflinePlayer player);

    PlayerProfileSnapshot profile(UUID uniqueId, String fallbackName);

    List<PlayerProfileCard> cards(OfflinePlayer player);

    List<PlayerProfileCard> cards(UUID uniqueId, String fallbackName);

    void registerProvider(PlayerProfileProvider provider);

    void unregisterProvider(PlayerProfileProvider provider);

    List<String> providerIds();

    int cachedProfileCount();
}
