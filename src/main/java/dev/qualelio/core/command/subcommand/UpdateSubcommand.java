/*
 * Implements the updater subcommand, which shows the updater's state, starts a check, or starts a
 * check that also applies updates. Both check and apply go through runCheck. It refuses when the
 * updater is disabled or already running, and otherwise hands the sender's name and a callback to
 * the updater. That callback prints the finished report through sendReport, the same block the
 * status view prints for the last run. Players also hear a sound for each outcome, while console
 * senders get text only.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.command.BaseSubcommand;
import dev.qualelio.core.update.EcosystemUpdaterService;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class UpdateSubcommand extends BaseSubcommand {

    public UpdateSubcommand(HeliosCorePlugin plugin) {
        super(plugin, "update", List.of("updater"), "helioscore.command.update",
            "Check and apply Helios ecosystem updates.", "update <status|check|apply>");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no argument the command defaults to status. Status is matched case-insensitively
        // here, so the switch below only has to handle check and apply.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            showStatus(sender);
            return true;
        }
        // Lower-casing with the root locale keeps matching independent of the server's default
        // locale, so CHECK and Apply both work.
        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "check" -> runCheck(sender, false);
            case "apply" -> runCheck(sender, true);
            default -> plugin.error(sender, "Usage: /" + label + " update <status|check|apply>");
        }
        return true;
    }

    @Override
    public List<String> suggest(CommandSender sender, String[] args) {
        // Suggestions are offered only for the first argument, and they mirror the three actions
        // execute accepts.
        if (args.length == 1) {
            return List.of("status", "check", "apply");
        }
        return List.of();
    }

    private void runCheck(CommandSender sender, boolean apply) {
        // Two guards run in order, disabled first and then already running. Either one ends the
        // call with a bass note and starts nothing.
        if (!plugin.updater().enabled()) {
            plugin.message(sender, Fmt.prefixed("HeliosCore", Fmt.fail("Updater is disabled in config.yml (updater.enabled=false).")));
            playSound(sender, Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.85f);
            return;
        }
        if (plugin.updater().inProgress()) {
            plugin.message(sender, Fmt.prefixed("HeliosCore", Fmt.warn("Updater is already running.")));
            plugin.message(sender, Fmt.prefixed("HeliosCore",
                Fmt.kv("Check", Fmt.clickCommand("/hcore update status", "/hcore update status", "View current updater status"))));
            playSound(sender, Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.85f);
            return;
        }
        plugin.message(sender, Fmt.prefixed("HeliosCore", Fmt.kv("Updater", (apply ? "Applying" : "Checking") + " updates asynchronously...", NamedTextColor.AQUA)));
        playSound(sender, Sound.UI_BUTTON_CLICK, 0.65f, 1.2f);
        // The callback captures this sender, so the finished report goes back to whoever issued
        // check or apply.
        plugin.updater().triggerCheck(apply, sender.getName(), report -> sendReport(sender, report));
    }

    private void showStatus(CommandSender sender) {
        EcosystemUpdaterService.UpdateRunReport report = plugin.updater().lastReport();
        plugin.message(sender, Fmt.blank());
        plugin.message(sender, Fmt.sectionHeader("Ecosystem Updater"));
        plugin.message(sender, Fmt.divider());
        plugin.message(sender, Fmt.kv("Enabled", Fmt.pillEnabled(plugin.updater().enabled())));
        plugin.message(sender, Fmt.kv("Running", Fmt.pill(plugin.updater().inProgress())));
        plugin.message(sender, Fmt.kv("Actions", Fmt.clickCommand("Check", "/hcore update check", "Check available updates")
            .append(Component.text("  ", Fmt.MUTED))
            .append(Fmt.clickCommand("Apply", "/hcore update apply", "Download and stage updates"))));
        // sendReport reads every field of the report, so lastReport must return a non-null report
        // here even before any run has happened.
        sendReport(sender, report);
    }

    private void sendReport(CommandSender sender, EcosystemUpdaterService.UpdateRunReport report) {
        plugin.message(sender, Fmt.kv("Source", report.source(), Fmt.VALUE));
        plugin.message(sender, Fmt.kv("Mode", report.applyMode() ? "apply" : "check", Fmt.ACCENT));
        plugin.message(sender, Fmt.kv("Manifests", String.valueOf(report.manifestsChecked()), Fmt.VALUE));
        plugin.message(sender, Fmt.kv("Updates", report.updatesAvailable() + " available / " + report.updatesApplied() + " applied",
                report.success() ? Fmt.POSITIVE : Fmt.NEGATIVE));
        plugin.message(sender, Fmt.kv("Config Keys Added", String.valueOf(report.configKeysAdded()), Fmt.VALUE));
        plugin.message(sender, Fmt.kv("Summary", report.summary(), report.success() ? Fmt.VALUE : Fmt.NEGATIVE));
        // A queued restart takes precedence for the sound: the bell plays instead of the orb or
        // bass note.
        if (report.restartQueued()) {
            plugin.message(sender, Fmt.warn("A restart is required to load staged plugin updates."));
            playSound(sender, Sound.BLOCK_BELL_USE, 0.8f, 1.2f);
        } else {
            // Success plays the orb at pitch 1.2, and failure plays the bass at pitch 0.8, both at
            // volume 0.65.
            playSound(
                sender,
                report.success() ? Sound.ENTITY_EXPERIENCE_ORB_PICKUP : Sound.BLOCK_NOTE_BLOCK_BASS,
                0.65f,
                report.success() ? 1.2f : 0.8f
            );
        }
        plugin.message(sender, Fmt.divider());
    }

    private void playSound(CommandSender sender, Sound sound, float volume, float pitch) {
        // Only players have a location to play a sound at, so other senders are skipped silently.
        if (sender instanceof Player player) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }
}
