/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
