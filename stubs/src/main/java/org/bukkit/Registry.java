/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit;

import org.bukkit.attribute.Attribute;

public interface Registry<T extends Keyed> {
    /**
     * Knows only MAX_HEALTH; Bukkit's registry holds every attribute.
     */
    Registry<Attribute> ATTRIBUTE = key -> Attribute.MAX_HEALTH.getKey().equals(key) ? Attribute.MAX_HEALTH : null;

    T get(NamespacedKey key);
}
