/*
 * Resolves a player's group, prefix, suffix and weight, and reports any external permission
 * provider.
 */
package dev.qualelio.core.api.permission.meta;

import org.bukkit.OfflinePlayer;

public interface PermissionMetaService {
    PermissionMetaSnapshot resolve(OfflinePlayer player);

    boolean hasExternalProvider();

    String providerName();
}
