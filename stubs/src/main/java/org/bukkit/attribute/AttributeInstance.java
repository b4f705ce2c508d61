/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
