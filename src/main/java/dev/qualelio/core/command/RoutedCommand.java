/*
 * Dispatches one top-level command to its subcommands. The first argument is matched without
 * regard to case against names and aliases, and permission is checked through the plugin's
 * permission service. The remaining arguments then go to the matched subcommand's execute or
 * suggest. A missing or unknown first argument prints help listing only the subcommands the sender
 * may use. The same canUse check gates help, execution and completion.
 */
package dev.qualelio.core.command;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.text.Fmt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class RoutedCommand implements CommandExecutor, TabCompleter {
    private final HeliosCorePlugin plugin;
    private final List<Subcommand> subcommands;
    /**
     * Keys are lower-cased names and aliases, and each maps to the subcommand that owns it.
     */
    private final Map<String, Subcommand> lookup = new LinkedHashMap<>();

    public RoutedCommand(HeliosCorePlugin plugin, List<Subcommand> subcommands) {
        this.plugin = plugin;
        this.subcommands = List.copyOf(subcommands);

        // Names and aliases share one map, so a key registered twice points to whichever
        // subcommand came later; for example, an alias equal to an earlier subcommand's name
        // replaces that subcommand.
        for (Subcommand subcommand : subcommands) {
            lookup.put(subcommand.name().toLowerCase(Locale.ROOT), subcommand);
            for (String alias : subcommand.aliases()) {
                lookup.put(alias.toLowerCase(Locale.ROOT), subcommand);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare label shows help and returns true, so Bukkit does not add its own usage text.
        if (args.length == 0) {
            sendHelp(sender, label);
            playSound(sender, Sound.UI_BUTTON_CLICK, 0.7F, 1.15F);
            return true;
        }

        // Case is ignored: an argument of 'DB' becomes 'db' and matches the database subcommand's
        // alias.
        Subcommand subcommand = lookup.get(args[0].toLowerCase(Locale.ROOT));
        if (subcommand == null) {
            plugin.message(sender, Fmt.prefixed("HeliosCore", Fmt.warn("Unknown subcommand: " + args[0])));
            plugin.message(sender, Fmt.prefixed("HeliosCore", Fmt.kv(
                    "Try",
                    Fmt.suggestCommand("/" + label, "/" + label, "Open command reference")
            )));
            sendHelp(sender, label);
            playSound(sender, Sound.ENTITY_VILLAGER_NO, 0.8F, 1.0F);
            return true;
        }

        // A refusal names the required node and still returns true, so the sender sees these lines
        // rather than the registered usage.
        if (!canUse(sender, subcommand)) {
            plugin.message(sender, Fmt.prefixed(
                    "HeliosCore",
                    Fmt.fail("No permission for /" + label + " " + subcommand.name())
            ));
            plugin.message(sender, Fmt.prefixed("HeliosCore", Fmt.kv("Required", subcommand.permission(), Fmt.WARNING)));
            playSound(sender, Sound.BLOCK_NOTE_BLOCK_BASS, 0.8F, 0.85F);
            return true;
        }

        // The subcommand gets the arguments without its own name, so ['db', 'test'] becomes
        // ['test']. Its result picks a high click on true or a low bass on false, and is returned
        // to Bukkit, which prints usage on false.
        boolean ok = subcommand.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        playSound(
                sender,
                ok ? Sound.UI_BUTTON_CLICK : Sound.BLOCK_NOTE_BLOCK_BASS,
                0.65F,
                ok ? 1.25F : 0.8F
        );
        return ok;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // While the first word is typed, only the names of usable subcommands are offered, not
        // their aliases, filtered by prefix; for example, 'Se' offers 'services'.
        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            return subcommands.stream()
                    .filter(candidate -> canUse(sender, candidate))
                    .map(Subcommand::name)
                    .filter(name -> name.startsWith(input))
                    .toList();
        }

        Subcommand subcommand = lookup.get(args[0].toLowerCase(Locale.ROOT));
        if (subcommand == null || !canUse(sender, subcommand)) {
            return List.of();
        }

        // Only the last word filters, ignoring case: for ['db', 'T'] the subcommand is asked with
        // ['T'], and 'test' survives while 'status' is dropped.
        String input = args[args.length - 1].toLowerCase(Locale.ROOT);
        return subcommand.suggest(sender, Arrays.copyOfRange(args, 1, args.length)).stream()
                .filter(entry -> entry.toLowerCase(Locale.ROOT).startsWith(input))
                .toList();
    }

    private boolean canUse(CommandSender sender, Subcommand subcommand) {
        return plugin.permissions().has(sender, subcommand.permission());
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(Fmt.blank());
        sender.sendMessage(
                Component.text("  HeliosCore ", Fmt.BRAND)
                        .append(Component.text("v" + plugin.getPluginMeta().getVersion(), Fmt.MUTED))
                        .append(Component.text("  Command Reference", Fmt.LABEL))
        );
        sender.sendMessage(Fmt.divider());
        for (Subcommand subcommand : subcommands) {
            if (!canUse(sender, subcommand)) {
                continue;
            }
            sender.sendMessage(
                    Component.text("  ", Fmt.LABEL)
                            .append(Fmt.suggestCommand(
                                    "/" + label + " " + subcommand.name(),
                                    "/" + label + " " + subcommand.name(),
                                    subcommand.description() + "\nPermission: " + subcommand.permission()
                            ))
                            .append(Component.text("  " + subcommand.description(), Fmt.MUTED))
            );
        }
        sender.sendMessage(Fmt.divider());
    }

    /**
     * Only players hear sounds, played at their own location; other senders get text only.
     */
    private void playSound(CommandSender sender, Sound sound, float volume, float pitch) {
        if (sender instanceof Player player) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }
}
