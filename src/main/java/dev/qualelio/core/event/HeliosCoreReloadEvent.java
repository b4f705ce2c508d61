package dev.qualelio.core.event;

import dev.qualelio.core.api.HeliosCore;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event describing a HeliosCore reload and the sender that initiated it.
 */
public final class HeliosCoreReloadEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final HeliosCore core;
    /**
     * Stored as given. It may be a player, the console or any other sender.
     */
    private final CommandSender initiator;

    /**
     * Constructs the event.
     *
     * @param core      the {@link HeliosCore} instance that was reloaded
     * @param initiator the {@link CommandSender} that triggered the reload
     */
    public HeliosCoreReloadEvent(HeliosCore core, CommandSender initiator) {
        // The no-argument Event constructor makes this synchronous, so it must be called from the
        // server thread.
        this.core = core;
        this.initiator = initiator;
    }

    /**
     * Returns the HeliosCore instance that was reloaded.
     *
     * @return the {@link HeliosCore} API instance
     */
    public HeliosCore core() {
        return core;
    }

    /**
     * Returns the sender that triggered the reload.
     *
     * @return the initiating {@link CommandSender}
     */
    public CommandSender initiator() {
        return initiator;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when listeners register. Without it, listeners
     * for this event cannot be registered.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
