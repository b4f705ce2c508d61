package dev.qualelio.core.event;

import dev.qualelio.core.api.HeliosCore;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event carrying the HeliosCore instance once it is ready for use.
 */
public final class HeliosCoreReadyEvent extends Event {

    /**
     * One handler list is shared by every instance of this event class, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final HeliosCore core;

    /**
     * Constructs the event with the given HeliosCore instance.
     *
     * @param core the {@link HeliosCore} instance
     */
    public HeliosCoreReadyEvent(HeliosCore core) {
        // The no-argument Event constructor makes this a synchronous event, so it must be called
        // from the server thread.
        this.core = core;
    }

    /**
     * Returns the HeliosCore instance.
     *
     * @return the {@link HeliosCore} API instance
     */
    public HeliosCore core() {
        return core;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when listeners register. Without it,
     * registration fails.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
