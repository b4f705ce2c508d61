/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit;

public enum Statistic {
    DAMAGE_DEALT,
    DAMAGE_TAKEN,
    DEATHS,
    FISH_CAUGHT,
    JUMP,
    MOB_KILLS,
    PLAYER_KILLS,
    WALK_ONE_CM
}
