/*
 * Holds the fixed metadata the router reads from every subcommand, so a concrete subcommand passes
 * name, aliases, permission, description and usage once to the constructor and then only
 * implements execute, plus suggest if it wants tab completion. The plugin reference is protected
 * so subclasses can reach services through it.
 */
package dev.qualelio.core.command;

import dev.qualelio.core.HeliosCorePlugin;

import java.util.List;

public abstract class BaseSubcommand implements Subcommand {
    protected final HeliosCorePlugin plugin;
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String description;
    private final String usage;

    protected BaseSubcommand(
            HeliosCorePlugin plugin,
            String name,
            List<String> aliases,
            String permission,
            String description,
            String usage
    ) {
        this.plugin = plugin;
        this.name = name;
        // The aliases are copied into an unmodifiable list, so later changes to the caller's list
        // cannot change routing, and a null list or null alias throws here.
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.description = description;
        this.usage = usage;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public List<String> aliases() {
        return aliases;
    }

    @Override
    public String permission() {
        return permission;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String usage() {
        return usage;
    }
}
