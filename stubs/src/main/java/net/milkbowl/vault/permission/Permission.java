/* Stand-in for the Vault API, written for HeliosCore: not Vault's code. */
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

public abstract class Permission {
    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract String getPrimaryGroup(String world, OfflinePlayer player);

    public abstract String[] getPlayerGroups(String world, OfflinePlayer player);
}
