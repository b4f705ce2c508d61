/*
 * Issues a dashboard registration link to operators or the console. It asks the plugin for a link
 * tied to the sender's name and prints it as a clickable line, as raw URL text and with the
 * detected public host. A blank link is taken to mean that no owner account exists yet, and the
 * sender is pointed to setup.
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

public final class RegisterSubcommand extends BaseSubcommand {
    public RegisterSubcommand(HeliosCorePlugin plugin) {
        super(
                plugin,
                "register",
                List.of(),
                "helioscore.command.register",
                "Generate one-time dashboard registration link for staff.",
                "register"
        );
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // This check comes on top of the router's permission node: a player who holds the node but
        // is not an operator is still refused.
        if (!canIssue(sender)) {
            plugin.error(sender, "Only OP players (or console) can run /" + label + " register.");
            return true;
        }

        // The plugin must return a non-null string here, because isBlank is called on it; an empty
        // or whitespace-only link takes the setup branch.
        String link = plugin.dashboardRegisterLink(sender.getName());
        if (link.isBlank()) {
            plugin.error(sender, "No owner account exists yet. Run /" + label + " setup first.");
            return true;
        }

        sender.sendMessage(Fmt.blank());
        sender.sendMessage(Component.text("  Dashboard Register Link (expires in 20 minutes)", Fmt.ACCENT));
        sender.sendMessage(Fmt.divider());
        sender.sendMessage(
                Component.text("  ")
                        .append(Fmt.withHover(
                                Component.text("Open Register Page", NamedTextColor.AQUA)
                                        .clickEvent(ClickEvent.openUrl(link)),
                                "Host auto-detected as: " + plugin.dashboardPublicHost()
                        ))
        );
        // The URL is also printed as plain text so that a console user, who cannot click, can copy
        // it.
        sender.sendMessage(Component.text("  URL: ", NamedTextColor.GRAY).append(Component.text(link, NamedTextColor.DARK_GRAY)));
        sender.sendMessage(Component.text("  Host auto-detected as: " + plugin.dashboardPublicHost(), NamedTextColor.GRAY));
        sender.sendMessage(Fmt.blank());
        return true;
    }

    /**
     * Non-player senders such as the console or a command block are always allowed, while players
     * must be server operators.
     */
    private boolean canIssue(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.isOp();
        }
        return true;
    }
}
