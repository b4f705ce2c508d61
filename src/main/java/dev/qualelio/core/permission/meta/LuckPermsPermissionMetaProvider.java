/*
 * Reads a player's primary group, prefix and suffix from LuckPerms and returns them as a snapshot.
 * The LuckPerms API is fetched from the services manager on every call instead of being held. When
 * the API is not registered, or the user is not loaded, the result is an empty snapshot labelled
 * with the provider name.
 */
package dev.qualelio.core.permission.meta;

import dev.qualelio.core.api.permission.meta.PermissionMetaSnapshot;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicesManager;

/** Opt-in LuckPerms metadata provider. Loaded reflectively only when LuckPerms is enabled. */
public final class LuckPermsPermissionMetaProvider {

    private final ServicesManager servicesManager;

    public LuckPermsPermissionMetaProvider(ServicesManager servicesManager) {
        this.servicesManager = servicesManager;
    }

    public PermissionMetaSnapshot resolve(OfflinePlayer player) {
        LuckPerms luckPerms = activeLuckPerms();
        if (luckPerms == null) {
            return PermissionMetaSnapshot.empty(providerName());
        }

        // getUser returns only users LuckPerms currently has loaded, otherwise null, which leads
        // to the empty snapshot.
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return PermissionMetaSnapshot.empty(providerName());
        }

        // Non-contextual options read metadata without applying world or server contexts.
        CachedMetaData meta = user.getCachedData().getMetaData(QueryOptions.nonContextual());
        String primaryGroup = user.getPrimaryGroup();
        String prefix = meta.getPrefix();
        String suffix = meta.getSuffix();
        // This provider never supplies a weight; the snapshot always carries null for it.
        Integer weight = null;

        // Null group, prefix or suffix become "", so these three fields are never null.
        return new PermissionMetaSnapshot(
            true,
            providerName(),
            primaryGroup == null ? "" : primaryGroup,
            prefix == null ? "" : prefix,
            suffix == null ? "" : suffix,
            weight
        );
    }

    public boolean hasExternalProvider() {
        return activeLuckPerms() != null;
    }

    public String providerName() {
        LuckPerms luckPerms = activeLuckPerms();
        // The label reflects whether the API is registered at the moment of the call.
        return luckPerms != null ? "LuckPerms" : "LuckPerms not active";
    }

    private LuckPerms activeLuckPerms() {
        return servicesManager.load(LuckPerms.class);
    }
}
