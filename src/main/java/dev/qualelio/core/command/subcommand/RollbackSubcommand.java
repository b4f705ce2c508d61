/*
 * Lists or restores saved versions of a config file through ConfigRollbackService. A file name
 * alone lists up to five rollback points; adding a timestamp restores that point. Unlike the other
 * subcommands, it implements Subcommand directly, holds only the rollback service and writes
 * legacy section-sign colour text instead of Fmt components.
 */
package dev.qualelio.core.command.subcommand;

import dev.qualelio.core.command.Subcommand;
import dev.qualelio.core.config.ConfigRollbackService;

import java.io.IOException;
import java.util.List;

import org.bukkit.command.CommandSender;

public final class RollbackSubcommand implements Subcommand {
    private final ConfigRollbackService rollbackService;

    public RollbackSubcommand(ConfigRollbackService rollbackService) {
        this.rollbackService = rollbackService;
    }

    @Override
    public String name() {
        return "rollback";
    }

    @Override
    public List<String> aliases() {
        return List.of();
    }

    @Override
    public String permission() {
        return "helioscore.admin.rollback";
    }

    @Override
    public String description() {
        return "Rollback config changes";
    }

    @Override
    public String usage() {
        return "/helios rollback < file> [timestamp]";
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Permission is checked again here with Bukkit's hasPermission, separate from the router's
        // check through the plugin's permission service.
        if (!sender.hasPermission(permission())) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: " + usage());
            return true;
        }

        String fileName = args[0];
        
        try {
            // Exactly one argument lists the rollback points; two or more attempt a restore, and
            // anything after the timestamp is ignored.
            if (args.length == 1) {
                // List available rollback points
                List<ConfigRollbackService.RollbackPoint> points = rollbackService.listRollbackPoints(fileName);
                
                if (points.isEmpty()) {
                    sender.sendMessage("§cNo rollback points available for " + fileName);
                    return true;
                }

                sender.sendMessage("§aAvailable rollback points for §f" + fileName + "§a:");
                // At most five points are shown, in the order the service returns them; with eight
                // points, items 1 to 5 print and then '... and 3 more'.
                for (int i = 0; i < Math.min(5, points.size()); i++) {
                    ConfigRollbackService.RollbackPoint point = points.get(i);
                    // The raw timestamp is printed beside the formatted one so it can be typed
                    // back as the second argument, and %,d groups the size, so 12345 shows as
                    // 12,345 in an English locale.
                    sender.sendMessage(String.format("  §e%d. §f%s §7%d §8(%,d bytes)", 
                            i + 1,
                            point.getTimestampFormatted(),
                            point.timestamp,
                            point.size
                    ));
                }
                if (points.size() > 5) {
                    sender.sendMessage("  §8... and " + (points.size() - 5) + " more");
                }
            } else {
                // Rollback to specific timestamp
                try {
                    // A non-numeric timestamp is caught right here, so it never reaches the
                    // service or the outer IOException handler.
                    long timestamp = Long.parseLong(args[1]);
                    rollbackService.rollback(fileName, timestamp);
                    sender.sendMessage("§aRollback completed for §f" + fileName + "§a.");
                    sender.sendMessage("§eThe current version has been backed up before restoring.");
                } catch (NumberFormatException e) {
                    sender.sendMessage("§cInvalid timestamp format.");
                }
            }
        } catch (IOException e) {
            // An IOException from listing or restoring becomes a single message, and execute still
            // returns true.
            sender.sendMessage("§cRollback failed: " + e.getMessage());
        }

        return true;
    }
}
