/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit;

public enum Material {
    COMPASS,
    GOLDEN_APPLE,
    IRON_SWORD,
    NAME_TAG
}
