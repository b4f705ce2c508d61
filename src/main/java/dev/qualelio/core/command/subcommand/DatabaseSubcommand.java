/*
 * Handles two actions on the plugin's database wrapper. 'status' is the default when no argument
 * is given, and it prints the backend description and the last recorded error. 'test' calls
 * testConnection and reports pass or fail. Any other word prints the usage line.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.command.BaseSubcommand;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.CommandSender;

public final class DatabaseSubcommand extends BaseSubcommand {
    public DatabaseSubcommand(HeliosCorePlugin plugin) {
        super(
                plugin,
                "database",
                List.of("db"),
                "helioscore.command.database",
                "Inspect or test the configured database backend.",
                "database [status|test]"
        );
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The action is lower-cased, so 'TEST' and 'test' behave the same, and any further
        // arguments are ignored.
        String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("status")) {
            String lastError = plugin.databases().lastError();
            sender.sendMessage(Fmt.blank());
            sender.sendMessage(Fmt.sectionHeader("Database Status"));
            sender.sendMessage(Fmt.divider());
            sender.sendMessage(Fmt.kv("Backend", Component.text(plugin.databases().describe(), Fmt.ACCENT)
                    .hoverEvent(HoverEvent.showText(Component.text("Configured database backend", Fmt.MUTED)))));
            // A null error and a blank error both show as 'none'.
            sender.sendMessage(Fmt.kv("Last error",
                    lastError == null || lastError.isBlank()
                            ? Component.text("none", Fmt.POSITIVE)
                            : Component.text(lastError, Fmt.NEGATIVE)));
            sender.sendMessage(Fmt.divider());
            sender.sendMessage(
                    Component.text("  Run ", Fmt.MUTED)
                            .append(Fmt.clickCommand("/hcore database test", "/hcore database test", "Run a live connection test"))
                            .append(Component.text(" to run a live connection test.", Fmt.MUTED))
            );
            sender.sendMessage(Fmt.blank());
            return true;
        }
        if (action.equals("test")) {
            // On failure the message reads lastError after testConnection returns.
            boolean success = plugin.databases().testConnection();
            if (success) {
                plugin.message(sender, Fmt.ok("Database connection test passed."));
            } else {
                plugin.message(sender, Fmt.fail("Connection test failed: " + plugin.databases().lastError()));
            }
            return true;
        }
        // An unknown action still returns true, so the router plays the success click and Bukkit
        // prints no usage of its own.
        plugin.error(sender, "Usage: /" + label + " " + usage());
        return true;
    }

    @Override
    public List<String> suggest(CommandSender sender, String[] args) {
        // Suggestions cover only the action word; the router then filters them by the typed
        // prefix.
        return args.length <= 1 ? List.of("status", "test") : List.of();
    }
}
