/*
 * Describes one permission to register: its node string, help text, who holds it by default, and
 * which child nodes it sets to true or false.
 */
package dev.qualelio.core.permission;

import java.util.Map;

import org.bukkit.permissions.PermissionDefault;

public record PermissionNode(
    String node,
    String description,
    PermissionDefault defaultValue,
    Map<String, Boolean> children
) {

    /**
     * A leaf has no children and a FALSE default, so nobody holds it until it is granted directly
     * or through a parent.
     */
    public static PermissionNode leaf(String node, String description) {
        return new PermissionNode(node, description, PermissionDefault.FALSE, Map.of());
    }
}
