/*
 * Handles the "doctor" subcommand by running the diagnostic service once and printing each check's
 * result, then the overall status, between blank lines and dividers. Each check line shows the
 * check's status in brackets before its message, and the status picks the colour. Every call
 * returns true, whatever the report contains.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.api.text.Fmt;
import dev.qualelio.core.command.Subcommand;
import dev.qualelio.core.diagnostic.DiagnosticService;
import dev.qualelio.core.permission.CorePermissions;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public final class DoctorSubcommand implements Subcommand {
    private final DiagnosticService diagnosticService;

    public DoctorSubcommand(DiagnosticService diagnosticService) {
        this.diagnosticService = diagnosticService;
    }

    @Override
    public String name() {
        return "doctor";
    }

    @Override
    public List<String> aliases() {
        return List.of();
    }

    @Override
    public String permission() {
        return CorePermissions.DOCTOR;
    }

    @Override
    public String description() {
        return "Run HeliosCore diagnostic health checks.";
    }

    @Override
    public String usage() {
        return "doctor";
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // One report is taken up front, so the per-check lines and the overall line all come from
        // the same diagnostic run.
        DiagnosticService.DiagnosticReport report = diagnosticService.runDiagnostics();
        sender.sendMessage(Fmt.blank());
        sender.sendMessage(Fmt.sectionHeader("HeliosCore Doctor"));
        sender.sendMessage(Fmt.divider());
        for (DiagnosticService.CheckResult check : report.checks) {
            // A check with status "OK" and message "ready" prints as key "name" with value "[OK]
            // ready" in the positive colour.
            sender.sendMessage(Fmt.kv(check.name, "[" + check.status + "] " + check.message, statusColor(check.status)));
        }
        sender.sendMessage(Fmt.divider());
        sender.sendMessage(Fmt.kv("Overall", report.getOverallStatus(), statusColor(report.getOverallStatus())));
        sender.sendMessage(Fmt.blank());
        return true;
    }

    /**
     * Only the exact strings "OK" and "ERROR" get their own colours. Any other status, including
     * differently cased ones such as "ok", falls to the warning colour.
     */
    private NamedTextColor statusColor(String status) {
        return switch (status) {
            case "OK" -> Fmt.POSITIVE;
            case "ERROR" -> Fmt.NEGATIVE;
            default -> Fmt.WARNING;
        };
    }
}
