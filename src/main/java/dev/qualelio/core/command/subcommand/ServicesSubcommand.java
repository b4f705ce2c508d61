/*
 * Takes a snapshot of the framework's services and prints one row for each area. The rows cover
 * config files, the database backend coloured by a connection test, online players, cached
 * profiles, active cooldown scopes, registered permission nodes, the permission meta provider and
 * telemetry. Each value comes from the plugin's accessors at the time of the call, and further
 * details sit in hover text.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.command.BaseSubcommand;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class ServicesSubcommand extends BaseSubcommand {
    public ServicesSubcommand(HeliosCorePlugin plugin) {
        super(
                plugin,
                "services",
                List.of("status"),
                "helioscore.command.services",
                "View the state of the framework services.",
                "services"
        );
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The four headline values are read before any output, so the connection test finishes
        // before the header is sent.
        int online     = plugin.players().onlinePlayerNames().size();
        int cached     = plugin.profiles().cachedProfileCount();
        int cooldowns  = plugin.cooldowns().activeScopes().size();
        // The test result only sets the colour and hover text of the Database row; the visible
        // text is still the backend description.
        boolean dbOk   = plugin.databases().testConnection();

        sender.sendMessage(Fmt.blank());
        sender.sendMessage(Fmt.sectionHeader("HeliosCore Services"));
        sender.sendMessage(Fmt.divider());

        sender.sendMessage(Fmt.kv("Config", Fmt.withHover(
                Component.text(plugin.configs().loadedFiles().size() + " file(s)", Fmt.VALUE),
                "Files: " + String.join(", ", plugin.configs().loadedFiles())
        )));

        sender.sendMessage(Fmt.kv("Database", Fmt.withHover(
                Component.text(plugin.databases().describe(), dbOk ? Fmt.POSITIVE : Fmt.NEGATIVE),
                dbOk ? "Connection test passed" : "Connection test FAILED"
        )));

        sender.sendMessage(Fmt.kv("Players", online + " online", Fmt.VALUE));

        // An empty provider list shows as 'none' in the hover instead of an empty string.
        sender.sendMessage(Fmt.kv("Profiles", Fmt.withHover(
                Component.text(cached + " cached", Fmt.VALUE),
                "Providers: " + (plugin.profiles().providerIds().isEmpty() ? "none" : String.join(", ", plugin.profiles().providerIds()))
        )));

        sender.sendMessage(Fmt.kv("Cooldowns", cooldowns + " active scope(s)", Fmt.VALUE));

        sender.sendMessage(Fmt.kv("Permissions", Fmt.withHover(
                Component.text(plugin.permissions().registeredPermissions().size() + " nodes", Fmt.VALUE),
                "Compatible with any Bukkit permissions manager"
        )));

        sender.sendMessage(Fmt.kv("Permission meta", plugin.permissionMeta().providerName(), Fmt.ACCENT));

        // This is the same telemetry row as in the about view, but the hover shows the remote flag
        // and the last publish summary instead of the install ID.
        sender.sendMessage(Fmt.kv("Telemetry", Fmt.withHover(
                Component.text(
                        plugin.telemetry().enabled() ? "enabled" : "disabled",
                        plugin.telemetry().enabled() ? Fmt.POSITIVE : Fmt.MUTED
                ),
                "Remote: " + plugin.telemetry().remotePublishingEnabled() + "\n"
                        + "Last: " + plugin.telemetry().lastPublishSummary()
        )));

        sender.sendMessage(Fmt.divider());
        return true;
    }
}
