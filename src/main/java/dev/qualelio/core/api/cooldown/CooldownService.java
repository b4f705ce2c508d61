/*
 * Cooldowns keyed by a feature name plus a string key. Each UUID overload passes the id's toString
 * to the String variant, so an entry set by UUID is found only through that UUID string and not
 * through the player's name.
 */
package dev.qualelio.core.api.cooldown;

import java.time.Duration;
import java.util.Collection;
import java.util.UUID;

public interface CooldownService {
    boolean isActive(String feature, String playerName);

    default boolean isActive(String feature, UUID playerId) {
        return isActive(feature, playerId.toString());
    }

    Duration remaining(String feature, String playerName);

    default Duration remaining(String feature, UUID playerId) {
        return remaining(feature, playerId.toString());
    }

    boolean tryStart(String feature, String playerName, Duration duration);

    default boolean tryStart(String feature, UUID playerId, Duration duration) {
        return tryStart(feature, playerId.toString(), duration);
    }

    void set(String feature, String playerName, Duration duration);

    default void set(String feature, UUID playerId, Duration duration) {
        set(feature, playerId.toString(), duration);
    }

    void clear(String feature, String playerName);

    default void clear(String feature, UUID playerId) {
        clear(feature, playerId.toString());
    }

    void clearScope(String feature);

    Collection<String> activeScopes();

    int activeEntryCount(String feature);

    String format(Duration duration);

    /**
     * Chains remaining into format, so the text always follows what format produces for the
     * remaining Duration.
     */
    default String remainingText(String feature, String playerName) {
        return format(remaining(feature, playerName));
    }

    default String remainingText(String feature, UUID playerId) {
        return remainingText(feature, playerId.toString());
    }
}
