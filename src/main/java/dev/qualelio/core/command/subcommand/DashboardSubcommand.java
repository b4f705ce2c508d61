/*
 * Reports whether the dashboard service is running. If it is, it shows the port, the number of
 * registered contributors and a clickable URL built from the plugin's public host, and it adds a
 * setup hint while no dashboard user exists. Both branches return true.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.dashboard.DashboardService;
import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.command.BaseSubcommand;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public final class DashboardSubcommand extends BaseSubcommand {
    public DashboardSubcommand(HeliosCorePlugin plugin) {
        super(
                plugin,
                "dashboard",
                List.of("dash"),
                "helioscore.command.dashboard",
                "View dashboard status and open URL.",
                "dashboard"
        );
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        DashboardService dash = plugin.dashboard();

        sender.sendMessage(Fmt.blank());
        sender.sendMessage(Component.text("  Helios Dashboard", Fmt.BRAND));
        sender.sendMessage(Fmt.divider());

        // A stopped service ends the output early, before any port, URL or account line.
        if (!dash.isRunning()) {
            sender.sendMessage(Fmt.kv("Status", "Stopped", NamedTextColor.RED));
            sender.sendMessage(Component.text("  The dashboard is disabled in config.yml.", NamedTextColor.GRAY));
            sender.sendMessage(Fmt.blank());
            return true;
        }

        String url = "http://" + plugin.dashboardPublicHost() + ":" + dash.port();
        sender.sendMessage(Fmt.kv("Status", "Running", Fmt.POSITIVE));
        sender.sendMessage(Fmt.kv("Port", String.valueOf(dash.port())));
        sender.sendMessage(Fmt.kv("Plugins", dash.contributors().size() + " registered"));

        // This is only a hint: the URL is still shown when no account exists.
        if (!plugin.dashboardHasUsers()) {
            sender.sendMessage(Fmt.kv("Accounts", "No owner account yet. Run /hcore setup", NamedTextColor.YELLOW));
        }

        sender.sendMessage(Fmt.kv("URL", Fmt.withHover(
                Component.text(url, Fmt.ACCENT)
                        .clickEvent(ClickEvent.openUrl(url)),
                "Click to open in browser"
        )));
        sender.sendMessage(Fmt.blank());
        return true;
    }
}
