/*
 * Keeps a bounded in-memory log of audit events that callers append to, query newest-first with
 * optional exact-match category and actor filters, and serialize to a Gson JsonArray. addRecord
 * stamps and appends each record and trims the oldest. getRecords reads from a copy of the list,
 * so its loop is unaffected by adds made meanwhile.
 */
package dev.qualelio.core.audit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Centralized audit stream that Qualelio plugins use to emit structured events,
 * kept as a rolling buffer that can be exported as JSON.
 */
public final class AuditStreamExporter {
    /**
     * Size cap for the rolling buffer; each add beyond it removes the oldest record.
     */
    private static final int MAX_AUDIT_RECORDS = 10_000;
    /**
     * A copy-on-write list, so writes copy the backing array and readers see a stable view; index
     * 0 holds the oldest record.
     */
    private final List<AuditRecord> records = new CopyOnWriteArrayList<>();

    public static final class AuditRecord {
        public final long timestamp;
        public final String sourcePlugin;
        public final String category;
        public final String actor;
        public final String action;
        public final String target;
        public final String outcome;
        public final String details;

        public AuditRecord(long timestamp, String sourcePlugin, String category, String actor, String action, String target, String outcome, String details) {
            this.timestamp = timestamp;
            this.sourcePlugin = sourcePlugin;
            this.category = category;
            this.actor = actor;
            this.action = action;
            this.target = target;
            this.outcome = outcome;
            this.details = details;
        }

        /**
         * The timestamp is emitted both as epoch milliseconds and as an ISO-8601 UTC string from
         * Instant.toString.
         */
        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("timestamp", timestamp);
            obj.addProperty("iso8601", Instant.ofEpochMilli(timestamp).toString());
            obj.addProperty("sourcePlugin", sourcePlugin);
            obj.addProperty("category", category);
            obj.addProperty("actor", actor);
            obj.addProperty("action", action);
            obj.addProperty("target", target);
            obj.addProperty("outcome", outcome);
            obj.addProperty("details", details);
            return obj;
        }
    }

    public void addRecord(String sourcePlugin, String category, String actor, String action, String target, String outcome, String details) {
        AuditRecord record = new AuditRecord(System.currentTimeMillis(), sourcePlugin, category, actor, action, target, outcome, details);
        records.add(record);
        // Records are appended in time order, so index 0 is the oldest and is the one dropped.
        if (records.size() > MAX_AUDIT_RECORDS) {
            records.remove(0);
        }
    }

    public List<AuditRecord> getRecords(String categoryFilter, String actorFilter, int limit) {
        List<AuditRecord> result = new ArrayList<>();
        List<AuditRecord> snapshot = List.copyOf(records);
        // Walks from the end so results come newest first, and stops once limit matches are
        // collected; a limit of zero or less returns an empty list. A null or blank filter matches
        // every record; otherwise matching is exact and case-sensitive.
        for (int i = snapshot.size() - 1; i >= 0 && result.size() < limit; i--) {
            AuditRecord rec = snapshot.get(i);
            if ((categoryFilter == null || categoryFilter.isBlank() || rec.category.equals(categoryFilter)) &&
                (actorFilter == null || actorFilter.isBlank() || rec.actor.equals(actorFilter))) {
                result.add(rec);
            }
        }
        return result;
    }

    public JsonArray exportAsJson(List<AuditRecord> records) {
        JsonArray array = new JsonArray();
        for (AuditRecord rec : records) {
            array.add(rec.toJson());
        }
        return array;
    }

    public JsonArray exportAllAsJson(int limit) {
        return exportAsJson(getRecords(null, null, limit));
    }

    /**
     * Counts the records currently buffered, not all records ever added.
     */
    public int getTotalRecordCount() {
        return records.size();
    }
}
