/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
