/*
 * Registers Bukkit permissions, either from raw fields or from PermissionNode definitions, one at
 * a time or as a list. It checks senders against them and lists those registered.
 */
package dev.qualelio.core.api.permission;

import dev.qualelio.core.permission.PermissionNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public interface PermissionService {
    /**
     * childrenNodes maps each child node to the boolean it takes when this permission is granted,
     * as in Bukkit's Permission children.
     */
    Permission registerPermission(
            String node,
            String description,
            PermissionDefault defaultValue,
            Map<String, Boolean> childrenNodes
    );

    Permission registerPermission(PermissionNode definition);

    void registerPermissions(List<PermissionNode> definitions);

    boolean has(CommandSender sender, String permission);

    Collection<Permission> registeredPermissions();
}
