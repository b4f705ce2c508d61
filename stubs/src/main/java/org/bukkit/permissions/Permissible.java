/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
