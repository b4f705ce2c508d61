/*
 * Registers permission definitions with the server's plugin manager and remembers each one, so
 * that callers can list them later. A node the server already knows is reused rather than created
 * again, so registering the same list twice does not throw. Permission checks go straight to the
 * sender's own lookup.
 */
package dev.qualelio.core.permission;

import dev.qualelio.core.api.permission.PermissionService;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Small Bukkit permission registry helper. */
public final class PermissionServiceImpl implements PermissionService {

    private final PluginManager pluginManager;
    /**
     * Keyed by node string in insertion order, so the listing follows first-registration order,
     * and a node registered again keeps its original position.
     */
    private final Map<String, Permission> runtimePermissions = new LinkedHashMap<>();

    public PermissionServiceImpl(JavaPlugin plugin) {
        this.pluginManager = plugin.getServer().getPluginManager();
    }

    @Override
    public Permission registerPermission(String node,
                                         String description,
                                         PermissionDefault defaultValue,
                                         Map<String, Boolean> children) {
        // Bukkit's addPermission throws when the name is already taken, so the lookup comes first.
        // When a definition already exists, it wins, and the description, default and children
        // passed in are ignored.
        Permission existing = pluginManager.getPermission(node);
        if (existing != null) {
            runtimePermissions.put(node, existing);
            return existing;
        }

        Permission permission = new Permission(node, description, defaultValue, children);
        pluginManager.addPermission(permission);
        runtimePermissions.put(node, permission);
        return permission;
    }

    @Override
    public Permission registerPermission(PermissionNode node) {
        return registerPermission(node.node(), node.description(), node.defaultValue(), node.children());
    }

    @Override
    public void registerPermissions(List<PermissionNode> nodes) {
        // Registers in list order. An exception thrown for one node ends the loop, and the nodes
        // before it stay registered.
        for (PermissionNode node : nodes) {
            registerPermission(node);
        }
    }

    @Override
    public boolean has(CommandSender sender, String node) {
        return sender.hasPermission(node);
    }

    @Override
    public Collection<Permission> registeredPermissions() {
        // This is the map's live values view, not a copy, so it shows nodes registered after the
        // call.
        return runtimePermissions.values();
    }
}
