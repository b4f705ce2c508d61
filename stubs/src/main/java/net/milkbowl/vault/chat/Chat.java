/* Stand-in for the Vault API, written for HeliosCore: not Vault's code. */
package net.milkbowl.vault.chat;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;

public abstract class Chat {
    private final Permission perms;

    public Chat(Permission perms) {
        this.perms = perms;
    }

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract String getPlayerPrefix(String world, OfflinePlayer player);

    public abstract String getPlayerSuffix(String world, OfflinePlayer player);

    public abstract int getPlayerInfoInteger(String world, OfflinePlayer player, String node, int defaultValue);

    public String getPrimaryGroup(String world, OfflinePlayer player) {
        return perms.getPrimaryGroup(world, player);
    }

    public String[] getPlayerGroups(String world, OfflinePlayer player) {
        return perms.getPlayerGroups(world, player);
    }
}
