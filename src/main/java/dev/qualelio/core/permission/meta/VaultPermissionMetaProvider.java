/*
 * Reads a player's primary group, prefix, suffix and weight through Vault's chat and permission
 * services, and names the bridge that answered. Both services are fetched from the services
 * manager on every call and count only when enabled; either one alone is enough to produce a
 * snapshot. Each value is tried first for the player's current world and then globally with a null
 * world, so a per-world setting wins over a global one. Strings are trimmed and blank ones
 * skipped, so missing text comes back as "" rather than null.
 */
package dev.qualelio.core.permission.meta;

import dev.qualelio.core.api.permission.meta.PermissionMetaSnapshot;

import java.util.List;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;

/** Opt-in Vault metadata provider. Loaded reflectively only when Vault is enabled. */
public final class VaultPermissionMetaProvider {

    /**
     * Passed as the default to getPlayerInfoInteger so that "no value" is told apart from a stored
     * 0; a stored Integer.MIN_VALUE is read as missing.
     */
    private static final int MISSING_INTEGER = Integer.MIN_VALUE;
    /**
     * Meta keys are tried in this order, and the first key with a value sets the weight.
     */
    private static final List<String> WEIGHT_KEYS = List.of(
        "weight",
        "rank",
        "priority",
        "sort-priority"
    );

    private final ServicesManager servicesManager;

    public VaultPermissionMetaProvider(ServicesManager servicesManager) {
        this.servicesManager = servicesManager;
    }

    public PermissionMetaSnapshot resolve(OfflinePlayer player) {
        Chat chat = activeChat();
        Permission permission = activePermission();
        if (chat == null && permission == null) {
            return PermissionMetaSnapshot.empty(providerName());
        }

        // Null for an offline player, which turns every later lookup into a global one.
        String worldName = worldName(player);
        String primaryGroup = resolvePrimaryGroup(chat, permission, worldName, player);
        String prefix = resolvePrefix(chat, worldName, player);
        String suffix = resolveSuffix(chat, worldName, player);
        Integer weight = resolveWeight(chat, worldName, player);

        return new PermissionMetaSnapshot(
            true,
            providerName(chat, permission),
            primaryGroup,
            prefix,
            suffix,
            weight
        );
    }

    public boolean hasExternalProvider() {
        return activeChat() != null || activePermission() != null;
    }

    public String providerName() {
        return providerName(activeChat(), activePermission());
    }

    private String providerName(Chat chat, Permission permission) {
        if (chat == null && permission == null) {
            return "Vault installed, but no chat or permissions bridge is active";
        }
        String chatName = clean(chat == null ? null : chat.getName());
        String permissionName = clean(permission == null ? null : permission.getName());
        // Names equal apart from case give one combined label. For example, chat "LuckPerms" and
        // permissions "luckperms" give "Vault / LuckPerms".
        if (!chatName.isBlank() && chatName.equalsIgnoreCase(permissionName)) {
            return "Vault / " + chatName;
        }
        if (!chatName.isBlank() && permissionName.isBlank()) {
            return "Vault chat / " + chatName;
        }
        if (chatName.isBlank() && !permissionName.isBlank()) {
            return "Vault permissions / " + permissionName;
        }
        // Reached only when both names are non-blank and differ.
        if (!chatName.isBlank()) {
            return "Vault chat / " + chatName + " | permissions / " + permissionName;
        }
        // At least one service is active here, but every name it reports is blank.
        return "Vault compatibility active";
    }

    private String resolvePrimaryGroup(Chat chat, Permission permission, String worldName, OfflinePlayer player) {
        // The order is permission in the world, permission globally, chat in the world, then chat
        // globally. Global calls are skipped when worldName is null, because the world call was
        // already global.
        String primaryGroup = firstNonBlank(
            permission == null ? null : permission.getPrimaryGroup(worldName, player),
            permission == null || worldName == null ? null : permission.getPrimaryGroup(null, player),
            chat == null ? null : chat.getPrimaryGroup(worldName, player),
            chat == null || worldName == null ? null : chat.getPrimaryGroup(null, player)
        );
        if (!primaryGroup.isBlank()) {
            return primaryGroup;
        }
        // Falls back to group lists, each tried only while none has been found yet: chat in the
        // world, permission in the world, chat globally, then permission globally. The first
        // non-blank group in the list found is used.
        String[] groups = chat == null ? null : chat.getPlayerGroups(worldName, player);
        if ((groups == null || groups.length == 0) && permission != null) {
            groups = permission.getPlayerGroups(worldName, player);
        }
        if ((groups == null || groups.length == 0) && chat != null && worldName != null) {
            groups = chat.getPlayerGroups(null, player);
        }
        if ((groups == null || groups.length == 0) && permission != null && worldName != null) {
            groups = permission.getPlayerGroups(null, player);
        }
        return firstNonBlank(groups);
    }

    /**
     * Prefix and suffix come only from the chat service; without it both resolve to "".
     */
    private String resolvePrefix(Chat chat, String worldName, OfflinePlayer player) {
        return firstNonBlank(
            chat == null ? null : chat.getPlayerPrefix(worldName, player),
            chat == null || worldName == null ? null : chat.getPlayerPrefix(null, player)
        );
    }

    private String resolveSuffix(Chat chat, String worldName, OfflinePlayer player) {
        return firstNonBlank(
            chat == null ? null : chat.getPlayerSuffix(worldName, player),
            chat == null || worldName == null ? null : chat.getPlayerSuffix(null, player)
        );
    }

    private Integer resolveWeight(Chat chat, String worldName, OfflinePlayer player) {
        // Weight needs the chat service; an active permission service alone gives null.
        if (chat == null) {
            return null;
        }
        for (String key : WEIGHT_KEYS) {
            Integer value = playerInfoInteger(chat, worldName, player, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private Integer playerInfoInteger(Chat chat, String worldName, OfflinePlayer player, String key) {
        // For example, if "weight" is unset in the player's world but set to 10 globally, this
        // call returns the sentinel and the global call below returns 10.
        int worldValue = chat.getPlayerInfoInteger(worldName, player, key, MISSING_INTEGER);
        if (worldValue != MISSING_INTEGER) {
            return worldValue;
        }
        // With a null world the first call was already global, so there is nothing more to try.
        if (worldName == null) {
            return null;
        }
        int globalValue = chat.getPlayerInfoInteger(null, player, key, MISSING_INTEGER);
        return globalValue == MISSING_INTEGER ? null : globalValue;
    }

    private Chat activeChat() {
        Chat chat = servicesManager.load(Chat.class);
        // A registered but disabled service is treated as absent.
        return chat == null || !chat.isEnabled() ? null : chat;
    }

    private Permission activePermission() {
        Permission permission = servicesManager.load(Permission.class);
        return permission == null || !permission.isEnabled() ? null : permission;
    }

    private String worldName(OfflinePlayer player) {
        // Only an online player has a world; an offline one gets global lookups.
        if (player == null || !player.isOnline()) {
            return null;
        }
        Player online = player.getPlayer();
        return online == null ? null : online.getWorld().getName();
    }

    private String firstNonBlank(String... values) {
        // A null array arrives when no group list was found, and it yields "".
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String cleaned = clean(value);
            if (!cleaned.isBlank()) {
                return cleaned;
            }
        }
        return "";
    }

    private String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
