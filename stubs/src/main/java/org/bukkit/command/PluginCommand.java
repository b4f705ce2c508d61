/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here so that the stand-in loader can make the commands of plugin.yml. */
    public PluginCommand(Plugin owner) {
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Returns false for a disabled plugin, where Bukkit throws CommandException; no permission
        // test or executor exception wrapping either.
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter active = completer != null ? completer : executor instanceof TabCompleter self ? self : null;
        List<String> result = active == null ? null : active.onTabComplete(sender, this, alias, args);
        // Empty where Bukkit falls back to player names.
        return result == null ? List.of() : result;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
