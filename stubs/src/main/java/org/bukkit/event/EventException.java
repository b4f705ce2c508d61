/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
