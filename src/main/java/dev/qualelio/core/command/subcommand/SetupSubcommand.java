/*
 * Handles the setup subcommand. It checks that the sender may issue a link, then asks the plugin
 * for a one-time dashboard setup link tied to the sender's name. The link is printed as a
 * clickable entry, as a plain URL line and alongside the detected host. A blank link means no link
 * can be issued, and the sender is pointed to the register subcommand instead.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.command.BaseSubcommand;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SetupSubcommand extends BaseSubcommand {

    public SetupSubcommand(HeliosCorePlugin plugin) {
        super(plugin, "setup", List.of(), "helioscore.command.setup",
                "Generate one-time OWNER setup link for dashboard.", "setup");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The permission gate runs before the link is requested, so a refused sender never causes
        // a link to be generated.
        if (!canIssue(sender)) {
            plugin.error(sender, "Only OP players (or console) can run /" + label + " setup.");
            return true;
        }

        String link = plugin.dashboardSetupLink(sender.getName());
        // The plugin signals that no setup link can be issued by returning an empty or
        // whitespace-only string.
        if (link.isBlank()) {
            plugin.error(sender, "Dashboard setup is already complete. Use /" + label + " register for new users.");
            return true;
        }

        sender.sendMessage(Fmt.blank());
        sender.sendMessage(Component.text("  Dashboard Setup Link (expires in 15 minutes)", Fmt.ACCENT));
        sender.sendMessage(Fmt.divider());
        sender.sendMessage(
                Component.text("  ")
                        .append(Fmt.withHover(
                                Component.text("Open Setup Page", NamedTextColor.AQUA)
                                        .clickEvent(ClickEvent.openUrl(link)),
                                "Host auto-detected as: " + plugin.dashboardPublicHost())));
        sender.sendMessage(Component.text("  URL: ", NamedTextColor.GRAY)
                .append(Component.text(link, NamedTextColor.DARK_GRAY)));
        sender.sendMessage(Component.text("  Host auto-detected as: " + plugin.dashboardPublicHost(), NamedTextColor.GRAY));
        sender.sendMessage(Fmt.blank());
        return true;
    }

    private boolean canIssue(CommandSender sender) {
        // Only players are checked for operator status; the console and any other non-player
        // sender are always allowed.
        if (sender instanceof Player player) {
            return player.isOp();
        }
        return true;
    }
}
