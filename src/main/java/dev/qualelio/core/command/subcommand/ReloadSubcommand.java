/*
 * Reloads the framework through the plugin, passing the sender along, then confirms to the sender.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.command.BaseSubcommand;

import java.util.List;

import org.bukkit.command.CommandSender;

public final class ReloadSubcommand extends BaseSubcommand {
    public ReloadSubcommand(HeliosCorePlugin plugin) {
        super(
                plugin,
                "reload",
                List.of("rl"),
                "helioscore.command.reload",
                "Reload configs and refresh the database wrapper.",
                "reload"
        );
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The confirmation follows reloadFramework unconditionally, and execute returns true, so
        // the router plays the success sound.
        plugin.reloadFramework(sender);
        plugin.success(sender, "HeliosCore reloaded and HeliosCoreReloadEvent has been fired.");
        return true;
    }
}
