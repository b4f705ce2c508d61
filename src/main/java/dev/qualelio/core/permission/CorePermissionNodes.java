/*
 * Builds the fixed list of permission definitions the core registers. There are nine command
 * leaves that nobody holds by default, a grouping node whose children grant all nine, and a top
 * node that grants the grouping node and defaults to operators. The list puts the leaves first,
 * then the grouping node, then the top node, so a registrar walking it in order meets each child
 * before the parent that names it.
 */
package dev.qualelio.core.permission;

import java.util.List;
import java.util.Map;

import org.bukkit.permissions.PermissionDefault;

public final class CorePermissionNodes {

    private CorePermissionNodes() {
    }

    /**
     * List.of and Map.of give immutable collections. Map.of throws IllegalArgumentException on a
     * duplicate key, so a node repeated in a children map fails here when the list is built.
     */
    public static List<PermissionNode> defaults() {
        return List.of(
            PermissionNode.leaf(CorePermissions.ABOUT, "View framework information and loaded modules."),
            PermissionNode.leaf(CorePermissions.RELOAD, "Reload framework configs and database settings."),
            PermissionNode.leaf(CorePermissions.SERVICES, "View framework service status."),
            PermissionNode.leaf(CorePermissions.DATABASE, "Inspect and test the configured database backend."),
            PermissionNode.leaf(CorePermissions.DASHBOARD, "View and access the web dashboard."),
            PermissionNode.leaf(CorePermissions.DOCTOR, "Run HeliosCore diagnostic health checks."),
            PermissionNode.leaf(CorePermissions.UPDATE, "Check and apply ecosystem plugin updates."),
            PermissionNode.leaf(CorePermissions.SETUP, "Generate the first dashboard owner setup link."),
            PermissionNode.leaf(CorePermissions.REGISTER, "Generate dashboard registration links for staff."),
            new PermissionNode(
                CorePermissions.COMMAND_ALL,
                "Access all HeliosCore command nodes.",
                PermissionDefault.FALSE,
                Map.of(
                    CorePermissions.ABOUT, true,
                    CorePermissions.RELOAD, true,
                    CorePermissions.SERVICES, true,
                    CorePermissions.DATABASE, true,
                    CorePermissions.DASHBOARD, true,
                    CorePermissions.DOCTOR, true,
                    CorePermissions.UPDATE, true,
                    CorePermissions.SETUP, true,
                    CorePermissions.REGISTER, true
                )
            ),
            new PermissionNode(
                CorePermissions.ADMIN,
                "Full access to all HeliosCore framework commands.",
                PermissionDefault.OP,
                Map.of(CorePermissions.COMMAND_ALL, true)
            )
        );
    }
}
