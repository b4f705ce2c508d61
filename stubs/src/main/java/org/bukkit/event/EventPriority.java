/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
