/*
 * Holds one immutable audit record: who did what, to what, where, when, and with what outcome.
 * Callers fill a Builder through chained setters and call build(). build() runs the private
 * constructor, which checks the required fields and fills missing optional ones with defaults.
 * toMap then turns the record into a flat string-keyed map, which LogServiceImpl writes to disk
 * and exports as JSON.
 */
package dev.qualelio.core.logging;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Standardized log entry for all Helios services.
 */
public final class LogEntry {
    
    /**
     * Category of the record. LogServiceImpl names each persisted file after the constant, e.g.
     * BLOCK_BREAK.jsonl, so renaming a constant changes the file an entry goes to.
     */
    public enum LogType {
        BLOCK_BREAK,
        BLOCK_PLACE,
        CONTAINER_ACCESS,
        COMMAND_EXECUTE,
        PLAYER_ACTION,
        ADMIN_ACTION,
        AUDIT,
        CUSTOM
    }
    
    private final LogType type;
    private final String sourcePlugin;
    private final String actor;
    private final String actorUuid;
    private final String action;
    private final String target;
    private final String targetUuid;
    private final String world;
    /**
     * Block coordinates. They stay 0 unless Builder.location was called, and toMap shows them only
     * when world is set.
     */
    private final int x, y, z;
    private final String details;
    private final long timestamp;
    private final String outcome;
    
    private LogEntry(Builder builder) {
        // Type, source plugin and actor must be non-null, so build() throws NullPointerException
        // if the Builder constructor received null for any of them.
        this.type = Objects.requireNonNull(builder.type, "LogType is required");
        this.sourcePlugin = Objects.requireNonNull(builder.sourcePlugin, "Source plugin is required");
        this.actor = Objects.requireNonNull(builder.actor, "Actor is required");
        // actorUuid, targetUuid and world may stay null. The other optional strings fall back to
        // "", and outcome falls back to "UNKNOWN".
        this.actorUuid = builder.actorUuid;
        this.action = builder.action != null ? builder.action : "";
        this.target = builder.target != null ? builder.target : "";
        this.targetUuid = builder.targetUuid;
        this.world = builder.world;
        this.x = builder.x;
        this.y = builder.y;
        this.z = builder.z;
        this.details = builder.details != null ? builder.details : "";
        // A timestamp of zero or below, including the Builder's unset default of 0, is replaced by
        // the current time. An entry built without timestamp() is therefore stamped at build time,
        // not at logging time.
        this.timestamp = builder.timestamp > 0 ? builder.timestamp : System.currentTimeMillis();
        this.outcome = builder.outcome != null ? builder.outcome : "UNKNOWN";
    }
    
    // Getters
    public LogType getType() { return type; }
    public String getSourcePlugin() { return sourcePlugin; }
    public String getActor() { return actor; }
    public String getActorUuid() { return actorUuid; }
    public String getAction() { return action; }
    public String getTarget() { return target; }
    public String getTargetUuid() { return targetUuid; }
    public String getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public String getDetails() { return details; }
    public long getTimestamp() { return timestamp; }
    public Instant getInstant() { return Instant.ofEpochMilli(timestamp); }
    public String getOutcome() { return outcome; }
    
    /**
     * Convert to Map for serialization.
     */
    public Map<String, Object> toMap() {
        // Map.ofEntries rejects null values, so the nullable actorUuid and targetUuid are left out
        // and a null world is written as "N/A". With world "spawn" at 10, 64, -5, location becomes
        // "spawn (10, 64, -5)".
        return Map.ofEntries(
            Map.entry("type", type.name()),
            Map.entry("sourcePlugin", sourcePlugin),
            Map.entry("actor", actor),
            Map.entry("action", action),
            Map.entry("target", target),
            Map.entry("world", world != null ? world : "N/A"),
            Map.entry("location", world != null ? String.format("%s (%d, %d, %d)", world, x, y, z) : "N/A"),
            Map.entry("timestamp", timestamp),
            Map.entry("iso8601", getInstant().toString()),
            Map.entry("outcome", outcome),
            Map.entry("details", details)
        );
    }
    
    public static final class Builder {
        private LogType type;
        private String sourcePlugin;
        private String actor, actorUuid;
        private String action, target, targetUuid;
        private String world;
        private int x, y, z;
        private String details, outcome;
        private long timestamp;
        
        public Builder(LogType type, String sourcePlugin, String actor) {
            this.type = type;
            this.sourcePlugin = sourcePlugin;
            this.actor = actor;
        }
        
        public Builder actorUuid(String uuid) { this.actorUuid = uuid; return this; }
        public Builder action(String action) { this.action = action; return this; }
        public Builder target(String target) { this.target = target; return this; }
        public Builder targetUuid(String uuid) { this.targetUuid = uuid; return this; }
        public Builder world(String world) { this.world = world; return this; }
        /**
         * Sets world together with the coordinates, replacing any earlier world() call.
         */
        public Builder location(String world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
        public Builder details(String details) { this.details = details; return this; }
        public Builder timestamp(long ts) { this.timestamp = ts; return this; }
        public Builder outcome(String outcome) { this.outcome = outcome; return this; }
        
        public LogEntry build() {
            return new LogEntry(this);
        }
    }
}
