/*
 * Immutable point-in-time view of one player's identity, location, vitals and statistics, with
 * helpers deriving live session time, total playtime and kill/death ratio.
 */
package dev.qualelio.core.api.profile;

import java.util.UUID;

public record PlayerProfileSnapshot(
        UUID uniqueId,
        String username,
        boolean online,
        long firstSeenAtMillis,
        long lastSeenAtMillis,
        long lastJoinAtMillis,
        int joinCount,
        long totalPlaytimeTicks,
        long currentSessionStartedAtMillis,
        String worldName,
        int blockX,
        int blockY,
        int blockZ,
        String gameMode,
        int pingMillis,
        double health,
        double maxHealth,
        double absorption,
        int foodLevel,
        float saturation,
        int experienceLevel,
        float experienceProgress,
        int playerKills,
        int mobKills,
        int deaths,
        int jumps,
        int walkDistanceCentimeters,
        int fishCaught,
        int damageDealt,
        int damageTaken,
        boolean allowFlight,
        boolean flying,
        boolean sprinting,
        boolean sneaking,
        boolean operator
) {
    /**
     * Converts elapsed wall-clock milliseconds to ticks at 50 ms each. It is zero when the player
     * is offline or no session start is set, and Math.max stops a clock behind the start from
     * going negative. Example: a session begun 60,000 ms ago gives 1,200 ticks.
     */
    public long liveSessionTicks() {
        if (!online || currentSessionStartedAtMillis <= 0L) {
            return 0L;
        }
        return Math.max(0L, System.currentTimeMillis() - currentSessionStartedAtMillis) / 50L;
    }

    public long effectivePlaytimeTicks() {
        return totalPlaytimeTicks + liveSessionTicks();
    }

    public boolean hasLocation() {
        return worldName != null && !worldName.isBlank();
    }

    /**
     * With no deaths it returns the kill count rather than dividing by zero: 6 kills and 4 deaths
     * give 1.5, while 5 kills and 0 deaths give 5.0.
     */
    public double killDeathRatio() {
        if (deaths <= 0) {
            return playerKills;
        }
        return playerKills / (double) deaths;
    }
}
