package dev.qualelio.core.logging;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Centralized logging service for all Helios infrastructure.
 * Provides a unified interface for storing and querying logs.
 */
public interface LogService {
    
    /**
     * Log an entry.
     */
    void log(LogEntry entry);
    
    /**
     * Log asynchronously.
     */
    CompletableFuture<Boolean> logAsync(LogEntry entry);
    
    /**
     * Query logs by criteria.
     */
    List<LogEntry> query(LogQuery query);
    
    /**
     * Get logs by type.
     */
    List<LogEntry> getEntriesByType(LogEntry.LogType type, int limit);
    
    /**
     * Get logs for a specific actor.
     */
    List<LogEntry> getEntriesByActor(String actor, int limit);
    
    /**
     * Get logs in a time range.
     */
    List<LogEntry> getEntriesByTime(Instant from, Instant to, int limit);
    
    /**
     * Get total log count.
     */
    long getTotalEntries();
    
    /**
     * Cleanup old logs (older than specified days).
     */
    void pruneOldEntries(long days);
    
    /**
     * Export logs as JSON.
     */
    String exportAsJson(List<LogEntry> entries);
    
    /**
     * Get storage info.
     */
    LogStorageInfo getStorageInfo();
    
    /**
     * Reload logs from storage.
     */
    void reload();
    
    /**
     * Shutdown log service.
     */
    void shutdown();
    
    /**
     * Query builder for complex log searches.
     */
    class LogQuery {
        /**
         * A null field applies no filter on that attribute.
         */
        public LogEntry.LogType type;
        public String actor;
        public String target;
        public String sourcePlugin;
        public String world;
        public Instant since;
        public Instant until;
        /**
         * Default cap of 100 results when limit is never called.
         */
        public int limit = 100;
        public String outcome;
        
        /**
         * Each setter returns this so filters can be chained; passing null clears that filter.
         */
        public LogQuery withType(LogEntry.LogType type) {
            this.type = type;
            return this;
        }
        
        public LogQuery withActor(String actor) {
            this.actor = actor;
            return this;
        }
        
        public LogQuery withTarget(String target) {
            this.target = target;
            return this;
        }
        
        public LogQuery withPlugin(String plugin) {
            this.sourcePlugin = plugin;
            return this;
        }
        
        public LogQuery inWorld(String world) {
            this.world = world;
            return this;
        }
        
        public LogQuery since(Instant from) {
            this.since = from;
            return this;
        }
        
        public LogQuery until(Instant until) {
            this.until = until;
            return this;
        }
        
        public LogQuery limit(int limit) {
            this.limit = limit;
            return this;
        }
        
        public LogQuery withOutcome(String outcome) {
            this.outcome = outcome;
            return this;
        }
    }
    
    /**
     * Storage information.
     */
    class LogStorageInfo {
        /**
         * storageSize is in bytes, totalEntries is the in-memory count.
         */
        public final String type;
        public final long totalEntries;
        public final long storageSize;
        public final String description;
        
        public LogStorageInfo(String type, long totalEntries, long storageSize, String description) {
            this.type = type;
            this.totalEntries = totalEntries;
            this.storageSize = storageSize;
            this.description = description;
        }
    }
}
