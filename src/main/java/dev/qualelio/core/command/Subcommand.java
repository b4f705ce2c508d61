/*
 * Defines the contract each routed subcommand fulfils; suggest is optional and suggests nothing by
 * default.
 */
package dev.qualelio.core.command;

import java.util.List;

import org.bukkit.command.CommandSender;

public interface Subcommand {
    String name();

    List<String> aliases();

    String permission();

    String description();

    String usage();

    boolean execute(CommandSender sender, String label, String[] args);

    default List<String> suggest(CommandSender sender, String[] args) {
        return List.of();
    }
}
