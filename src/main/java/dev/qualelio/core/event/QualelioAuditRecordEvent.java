package dev.qualelio.core.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event carrying a single audit record as plain string fields.
 */
public final class QualelioAuditRecordEvent extends Event {

    /**
     * One handler list is shared by every instance of this event class, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String sourcePlugin;
    private final String category;
    private final String loggedAt;
    private final String actorName;
    private final String actorType;
    private final String actorUuid;
    private final String action;
    private final String targetName;
    private final String targetUuid;
    private final String outcome;
    private final String details;

    /**
     * Every field is stored exactly as given, with no checks, so any of them may be null. loggedAt
     * is a plain string, and its format is whatever the caller used.
     */
    public QualelioAuditRecordEvent(
            String sourcePlugin,
            String category,
            String loggedAt,
            String actorName,
            String actorType,
            String actorUuid,
            String action,
            String targetName,
            String targetUuid,
            String outcome,
            String details
    ) {
        // The event is synchronous because it uses the no-argument Event constructor, so it must
        // be called from the server thread.
        this.sourcePlugin = sourcePlugin;
        this.category = category;
        this.loggedAt = loggedAt;
        this.actorName = actorName;
        this.actorType = actorType;
        this.actorUuid = actorUuid;
        this.action = action;
        this.targetName = targetName;
        this.targetUuid = targetUuid;
        this.outcome = outcome;
        this.details = details;
    }

    /** The plugin that recorded this audit event. */
    public String sourcePlugin() { return sourcePlugin; }

    /** The audit category. */
    public String category() { return category; }

    /** Timestamp of when the event was logged. */
    public String loggedAt() { return loggedAt; }

    /** Name of the actor. */
    public String actorName() { return actorName; }

    /** Type of the actor. */
    public String actorType() { return actorType; }

    /** UUID of the actor. */
    public String actorUuid() { return actorUuid; }

    /** Short action label. */
    public String action() { return action; }

    /** Name of the target. */
    public String targetName() { return targetName; }

    /** UUID of the target. */
    public String targetUuid() { return targetUuid; }

    /** Outcome of the action. */
    public String outcome() { return outcome; }

    /** Detail string of the record. */
    public String details() { return details; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Bukkit finds this static method by reflection when listeners register. Without it, listeners
     * for this event cannot be registered.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
