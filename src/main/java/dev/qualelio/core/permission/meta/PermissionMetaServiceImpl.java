/*
 * Resolves a player's display metadata by trying LuckPerms first, then Vault, and reports which
 * source answered. The two provider classes are loaded by name through reflection and created
 * lazily, only after the matching plugin is found enabled, so this class refers to neither API's
 * types. Each public method follows the same chain. If LuckPerms is enabled, it is called; any
 * failure is logged once and control falls through to Vault; if Vault is not enabled, a fixed
 * fallback is returned. Provider instances are kept in fields and reused.
 */
package dev.qualelio.core.permission.meta;

import dev.qualelio.core.api.permission.meta.PermissionMetaService;
import dev.qualelio.core.api.permission.meta.PermissionMetaSnapshot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Chooses native LuckPerms when present and falls back to Vault for broad compatibility. */
public final class PermissionMetaServiceImpl implements PermissionMetaService {

    private final JavaPlugin plugin;
    /**
     * Signatures of failures already logged, so each distinct failure is warned about once per
     * instance rather than on every call.
     */
    private final Set<String> reportedCompatibilityErrors = ConcurrentHashMap.newKeySet();
    /**
     * Typed as Object so no LuckPerms or Vault type appears in this class. The field is null until
     * the first successful construction, then holds that same instance.
     */
    private Object luckPermsProvider;
    private Object vaultProvider;

    public PermissionMetaServiceImpl(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PermissionMetaSnapshot resolve(OfflinePlayer player) {
        // A null player yields an empty snapshot labelled with the current provider name instead
        // of an exception.
        if (player == null) {
            return PermissionMetaSnapshot.empty(providerName());
        }
        if (luckPermsInstalled()) {
            try {
                // The method is looked up by name and parameter type on each call. Catching
                // Throwable also covers linkage errors raised when a provider's API classes cannot
                // be loaded.
                return (PermissionMetaSnapshot) luckPermsProvider().getClass()
                    .getMethod("resolve", OfflinePlayer.class)
                    .invoke(luckPermsProvider(), player);
            } catch (Throwable throwable) {
                // There is no return here, so after a LuckPerms failure the Vault path can still
                // supply data.
                reportCompatibilityFailure("resolving LuckPerms permission metadata", throwable);
            }
        }
        if (!vaultInstalled()) {
            // Neither a working LuckPerms path nor an enabled Vault is available, so an empty
            // snapshot is returned.
            return PermissionMetaSnapshot.empty();
        }
        try {
            return (PermissionMetaSnapshot) vaultProvider().getClass()
                .getMethod("resolve", OfflinePlayer.class)
                .invoke(vaultProvider(), player);
        } catch (Throwable throwable) {
            reportCompatibilityFailure("resolving Vault permission metadata", throwable);
            return PermissionMetaSnapshot.empty("Vault compatibility unavailable");
        }
    }

    @Override
    public boolean hasExternalProvider() {
        if (luckPermsInstalled()) {
            try {
                // The provider returns a primitive boolean, which invoke boxes; the cast unboxes
                // it.
                return (Boolean) luckPermsProvider().getClass()
                    .getMethod("hasExternalProvider")
                    .invoke(luckPermsProvider());
            } catch (Throwable throwable) {
                reportCompatibilityFailure("checking LuckPerms provider state", throwable);
            }
        }
        if (!vaultInstalled()) {
            return false;
        }
        try {
            return (Boolean) vaultProvider().getClass()
                .getMethod("hasExternalProvider")
                .invoke(vaultProvider());
        } catch (Throwable throwable) {
            reportCompatibilityFailure("checking Vault provider state", throwable);
            return false;
        }
    }

    @Override
    public String providerName() {
        if (luckPermsInstalled()) {
            try {
                return (String) luckPermsProvider().getClass()
                    .getMethod("providerName")
                    .invoke(luckPermsProvider());
            } catch (Throwable throwable) {
                reportCompatibilityFailure("describing LuckPerms provider", throwable);
            }
        }
        if (!vaultInstalled()) {
            // The fixed label when neither integration is usable.
            return "Bukkit permissions only";
        }
        try {
            return (String) vaultProvider().getClass()
                .getMethod("providerName")
                .invoke(vaultProvider());
        } catch (Throwable throwable) {
            reportCompatibilityFailure("describing Vault provider", throwable);
            return "Vault compatibility unavailable";
        }
    }

    private boolean luckPermsInstalled() {
        // Presence and enabled state are checked on every call, so a plugin disabled later stops
        // being used even though its provider instance stays cached.
        Plugin luckPerms = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
        return luckPerms != null && luckPerms.isEnabled();
    }

    private boolean vaultInstalled() {
        Plugin vault = plugin.getServer().getPluginManager().getPlugin("Vault");
        return vault != null && vault.isEnabled();
    }

    private Object luckPermsProvider() throws ReflectiveOperationException {
        if (luckPermsProvider == null) {
            // Loads and initialises the class through this plugin's own class loader. If LuckPerms
            // classes cannot be resolved, the error surfaces here or at construction and is caught
            // by the caller.
            Class<?> providerClass = Class.forName(
                "dev.qualelio.core.permission.meta.LuckPermsPermissionMetaProvider",
                true,
                plugin.getClass().getClassLoader()
            );
            // The field is set only after construction succeeds, so a failed attempt leaves it
            // null and the next call tries again.
            luckPermsProvider = providerClass.getConstructor(ServicesManager.class)
                .newInstance(plugin.getServer().getServicesManager());
        }
        return luckPermsProvider;
    }

    private Object vaultProvider() throws ReflectiveOperationException {
        if (vaultProvider == null) {
            Class<?> providerClass = Class.forName(
                "dev.qualelio.core.permission.meta.VaultPermissionMetaProvider",
                true,
                plugin.getClass().getClassLoader()
            );
            vaultProvider = providerClass.getConstructor(ServicesManager.class)
                .newInstance(plugin.getServer().getServicesManager());
        }
        return vaultProvider;
    }

    private void reportCompatibilityFailure(String stage, Throwable throwable) {
        // The signature joins stage, exception class and message. When a provider method itself
        // throws, the caught object is the reflection wrapper, so the class and message recorded
        // are the wrapper's.
        String signature = stage + "|" + throwable.getClass().getName() + "|" + throwable.getMessage();
        if (reportedCompatibilityErrors.add(signature)) {
            plugin.getLogger().warning(
                "Permission meta compatibility had a problem while " + stage + ": " + throwable.getMessage()
            );
        }
    }

}
