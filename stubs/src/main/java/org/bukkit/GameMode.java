/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
