/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private String usageMessage = "";
    private List<String> aliases = new ArrayList<>();

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Returns no suggestions; Bukkit's default suggests matching online player names.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
}
