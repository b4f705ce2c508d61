/*
 * Prints a one-screen summary of the running framework. It shows the version and authors from the
 * plugin metadata, the number of registered services, the loaded config files, the database
 * description and the telemetry state, with hover text on several rows and a link to the services
 * view. Every value is read fresh from the plugin on each call, and the command always reports
 * success.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.command.BaseSubcommand;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class AboutSubcommand extends BaseSubcommand {
    public AboutSubcommand(HeliosCorePlugin plugin) {
        super(
                plugin,
                "about",
                List.of("info"),
                "helioscore.command.about",
                "Show framework version and status.",
                "about"
        );
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        sender.sendMessage(Fmt.blank());
        sender.sendMessage(Component.text("  HeliosCore ", Fmt.BRAND)
                .append(Component.text("v" + plugin.getPluginMeta().getVersion(), Fmt.ACCENT)));
        sender.sendMessage(Fmt.divider());
        // When the metadata lists no authors, a fixed name is shown instead; otherwise the authors
        // are joined with commas, so two authors become 'A, B'.
        sender.sendMessage(Fmt.kv("Author", Fmt.withHover(
                Component.text(
                        plugin.getPluginMeta().getAuthors().isEmpty() ? "Example Studio"
                                : String.join(", ", plugin.getPluginMeta().getAuthors()),
                        Fmt.VALUE
                ),
                "Example Studio — premium Minecraft plugin development"
        )));
        sender.sendMessage(Fmt.kv("Services", plugin.services().size() + " registered", Fmt.POSITIVE));
        sender.sendMessage(Fmt.kv("Config files", Fmt.withHover(
                Component.text(String.join(", ", plugin.configs().loadedFiles()), Fmt.VALUE),
                "Loaded configuration files"
        )));
        sender.sendMessage(Fmt.kv("Database", Fmt.withHover(
                Component.text(plugin.databases().describe(), Fmt.ACCENT),
                "Hover for connection details"
        )));
        // The visible word only says enabled or disabled; the install ID and the remote publishing
        // flag appear only in the hover text.
        sender.sendMessage(Fmt.kv("Telemetry", Fmt.withHover(
                Component.text(plugin.telemetry().enabled() ? "enabled" : "disabled",
                        plugin.telemetry().enabled() ? Fmt.POSITIVE : Fmt.MUTED),
                "Install ID: " + plugin.telemetry().installId() + "\n"
                        + "Remote publishing: " + plugin.telemetry().remotePublishingEnabled()
        )));
        sender.sendMessage(Fmt.divider());
        // The link is built from the label the sender typed, so it points at the services
        // subcommand under that same root label.
        sender.sendMessage(Fmt.kv("Commands", Fmt.clickCommand(
                "/" + label + " services",
                "/" + label + " services",
                "View all service states"
        )));
        sender.sendMessage(Fmt.blank());
        return true;
    }
}
