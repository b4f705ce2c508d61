/*
 * Keeps cooldown expiry instants per feature and player name in nested concurrent maps. Remaining
 * time is worked out against the clock on every read, so an expired entry stays stored but reads
 * as zero until it is cleared or overwritten. tryStart runs its check and its set under the
 * instance lock, while set, clear and the reads take no lock.
 */
package dev.qualelio.core.cooldown;

import dev.qualelio.core.api.cooldown.CooldownService;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory cooldowns per feature and player key; an expired entry counts as absent. */
public final class CooldownServiceImpl implements CooldownService {

    /**
     * Outer key is the feature and inner key the player name. The value is the instant the
     * cooldown ends, not its length.
     */
    private final Map<String, Map<String, Instant>> scopes = new ConcurrentHashMap<>();

    @Override
    public boolean isActive(String feature, String playerName) {
        return !remaining(feature, playerName).isZero();
    }

    @Override
    public Duration remaining(String feature, String playerName) {
        Instant expiresAt = scopes.getOrDefault(feature, Map.of()).get(playerName);
        // An unknown feature or player yields zero, because getOrDefault supplies an empty map.
        Duration left = expiresAt == null ? Duration.ZERO : Duration.between(Instant.now(), expiresAt);
        // A cooldown that ended 5 seconds ago gives -5s here, which is clamped to zero, so
        // isActive reports false.
        return left.isNegative() ? Duration.ZERO : left;
    }

    @Override
    public synchronized boolean tryStart(String feature, String playerName, Duration duration) {
        if (isActive(feature, playerName)) {
            return false;
        }
        set(feature, playerName, duration);
        return true;
    }

    @Override
    public void set(String feature, String playerName, Duration duration) {
        // Overwrites any existing expiry, even a later one, so set can shorten a running cooldown.
        scopes.computeIfAbsent(feature, key -> new ConcurrentHashMap<>()).put(playerName, Instant.now().plus(duration));
    }

    @Override
    public void clear(String feature, String playerName) {
        Map<String, Instant> entries = scopes.get(feature);
        if (entries != null) {
            entries.remove(playerName);
        }
    }

    @Override
    public void clearScope(String feature) {
        scopes.remove(feature);
    }

    @Override
    public Collection<String> activeScopes() {
        // Features whose entries have all expired are left out, and the remaining names are sorted
        // alphabetically.
        return scopes.keySet().stream().filter(feature -> activeEntryCount(feature) > 0).sorted().toList();
    }

    @Override
    public int activeEntryCount(String feature) {
        Instant now = Instant.now();
        // Counts entries whose expiry is strictly after one shared now, so an entry expiring
        // exactly now is not counted.
        return (int) scopes.getOrDefault(feature, Map.of()).values().stream().filter(now::isBefore).count();
    }

    @Override
    public String format(Duration duration) {
        // toSeconds truncates and negatives become 0. For example, 3725s gives "1h 2m" with the
        // seconds dropped, 125s gives "2m 5s", and 59.9s gives "59s".
        long seconds = Math.max(0L, duration.toSeconds());
        if (seconds >= 3600L) {
            return seconds / 3600L + "h " + seconds % 3600L / 60L + "m";
        }
        if (seconds >= 60L) {
            return seconds / 60L + "m " + seconds % 60L + "s";
        }
        return seconds + "s";
    }
}
