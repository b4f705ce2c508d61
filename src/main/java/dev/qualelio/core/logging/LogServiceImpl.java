/*
 * Keeps log entries in a bounded in-memory list for queries, and appends each one as a JSON line
 * to a per-type file under a logs directory. log adds to the list and hands the file write to a
 * two-thread daemon pool; logAsync uses the same pool to run log itself. Queries and lookups scan
 * only the in-memory list in insertion order, so results come oldest first. shutdown stops that
 * pool, so no entry should be logged afterwards.
 */
package dev.qualelio.core.logging;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * In-memory + file-based logging service.
 * Thread-safe for concurrent access.
 */
public final class LogServiceImpl implements LogService {
    
    /**
     * Pretty printing is used only by exportAsJson. Persisted lines use the compact LINE_GSON so
     * each entry stays on one line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Gson LINE_GSON = new Gson();
    private static final int MAX_IN_MEMORY_ENTRIES = 50000;
    private static final String LOG_DIR = "logs";
    
    private final Logger logger;
    private final Path dataDir;
    /**
     * Copy-on-write list: each add copies the array, but query and the streams iterate a fixed
     * snapshot and never throw ConcurrentModificationException while other threads log.
     */
    private final List<LogEntry> entries = new CopyOnWriteArrayList<>();
    /**
     * Daemon threads, so pending writes do not keep the JVM alive. shutdown() is where queued
     * writes get their chance to finish.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "HeliosCore-Logger");
        t.setDaemon(true);
        return t;
    });
    
    public LogServiceImpl(Logger logger, Path dataDir) {
        this.logger = logger;
        this.dataDir = dataDir.resolve(LOG_DIR);
        
        try {
            // A failure only warns. Later file writes into the missing directory then fail one by
            // one, and persistLog reports each failure.
            Files.createDirectories(this.dataDir);
        } catch (IOException e) {
            logger.warning("Failed to create log directory: " + e.getMessage());
        }
        
        loadExistingLogs();
    }
    
    @Override
    public void log(LogEntry entry) {
        entries.add(entry);
        // Once the list passes MAX_IN_MEMORY_ENTRIES, the entry at index 0, the first one
        // inserted, is dropped. Its file copy is kept.
        if (entries.size() > MAX_IN_MEMORY_ENTRIES) {
            entries.remove(0); // Remove oldest entry
        }
        // The write is queued on the executor, so log returns before the line reaches disk. After
        // shutdown() the executor rejects the task and execute throws RejectedExecutionException.
        persistLog(entry);
    }
    
    @Override
    public CompletableFuture<Boolean> logAsync(LogEntry entry) {
        // The future completes with true once the entry is in memory and its write is queued, not
        // once it is on disk.
        return CompletableFuture.supplyAsync(() -> {
            log(entry);
            return true;
        }, executor);
    }
    
    @Override
    public List<LogEntry> query(LogQuery query) {
        List<LogEntry> results = new ArrayList<>();
        
        for (LogEntry entry : entries) {
            // Each non-null criterion must match, and string fields compare ignoring case. World
            // is compared from the query side, so an entry without a world never matches a world
            // filter.
            if (query.type != null && entry.getType() != query.type) continue;
            if (query.actor != null && !entry.getActor().equalsIgnoreCase(query.actor)) continue;
            if (query.target != null && !entry.getTarget().equalsIgnoreCase(query.target)) continue;
            if (query.sourcePlugin != null && !entry.getSourcePlugin().equalsIgnoreCase(query.sourcePlugin)) continue;
            if (query.world != null && !query.world.equalsIgnoreCase(entry.getWorld())) continue;
            // since and until are inclusive: an entry stamped exactly at either bound passes.
            if (query.since != null && entry.getInstant().isBefore(query.since)) continue;
            if (query.until != null && entry.getInstant().isAfter(query.until)) continue;
            if (query.outcome != null && !entry.getOutcome().equalsIgnoreCase(query.outcome)) continue;
            
            results.add(entry);
            if (results.size() >= query.limit) break;
        }
        
        return results;
    }
    
    @Override
    public List<LogEntry> getEntriesByType(LogEntry.LogType type, int limit) {
        // Stream.limit throws IllegalArgumentException for a negative limit.
        return entries.stream()
            .filter(e -> e.getType() == type)
            .limit(limit)
            .toList();
    }
    
    @Override
    public List<LogEntry> getEntriesByActor(String actor, int limit) {
        return entries.stream()
            .filter(e -> e.getActor().equalsIgnoreCase(actor))
            .limit(limit)
            .toList();
    }
    
    @Override
    public List<LogEntry> getEntriesByTime(Instant from, Instant to, int limit) {
        // Both bounds are exclusive here, unlike query's since and until: an entry stamped exactly
        // at from or to is left out.
        return entries.stream()
            .filter(e -> e.getInstant().isAfter(from) && e.getInstant().isBefore(to))
            .limit(limit)
            .toList();
    }
    
    @Override
    public long getTotalEntries() {
        return entries.size();
    }
    
    @Override
    public void pruneOldEntries(long days) {
        // For days = 7 the cutoff is 7 * 24 * 3600 = 604800 seconds before now. Only the in-memory
        // list shrinks; the .jsonl files keep every line.
        Instant cutoff = Instant.now().minusSeconds(days * 24 * 3600);
        entries.removeIf(e -> e.getInstant().isBefore(cutoff));
        logger.info("Pruned log entries older than " + days + " days");
    }
    
    @Override
    public String exportAsJson(List<LogEntry> entries) {
        // The parameter shadows the field, so the export covers exactly the list passed in, in its
        // order, as one pretty-printed JSON array.
        JsonArray array = new JsonArray();
        for (LogEntry entry : entries) {
            array.add(GSON.toJsonTree(entry.toMap()));
        }
        return GSON.toJson(array);
    }
    
    @Override
    public LogStorageInfo getStorageInfo() {
        long dirSize = 0;
        // Sums the sizes of all regular files under the log directory, recursively. An unreadable
        // file counts as 0, and a failed walk leaves the total at 0. The entry count reported
        // below is the in-memory count, not the number of lines on disk.
        try (Stream<Path> files = Files.walk(dataDir)) {
            dirSize = files
                .filter(Files::isRegularFile)
                .mapToLong(file -> {
                    try { return Files.size(file); }
                    catch (IOException e) { return 0; }
                })
                .sum();
        } catch (IOException ignored) {
        }
        
        return new LogStorageInfo("FILE-BASED (JSON)", entries.size(), 
            dirSize, dataDir.toAbsolutePath().toString());
    }
    
    @Override
    public void reload() {
        entries.clear();
        loadExistingLogs();
        logger.info("Log service reloaded");
    }
    
    @Override
    public void shutdown() {
        executor.shutdown();
        try {
            // Gives queued writes up to 10 seconds. After that, or on interrupt, shutdownNow
            // cancels the tasks that have not started.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
        logger.info("Log service shut down");
    }
    
    private void persistLog(LogEntry entry) {
        executor.execute(() -> {
            try {
                // Each LogType gets its own append-only file, e.g. AUDIT.jsonl.
                File logFile = dataDir.resolve(entry.getType() + ".jsonl").toFile();
                // Both pool threads append through this lock, so lines from two workers cannot
                // interleave in one file. The writer is opened and closed for each entry.
                synchronized (this) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                        writer.write(LINE_GSON.toJson(entry.toMap()));
                        writer.newLine();
                    }
                }
            } catch (IOException e) {
                logger.warning("Failed to persist log: " + e.getMessage());
            }
        });
    }
    
    private void loadExistingLogs() {
        // A missing or unlistable directory is skipped silently; only per-file read errors produce
        // a warning.
        try (Stream<Path> files = Files.list(dataDir)) {
            files
                .filter(path -> path.toString().endsWith(".jsonl"))
                .forEach(path -> {
                    try (Stream<String> lines = Files.lines(path)) {
                        // Lines are read but not loaded into memory
                        lines.forEach(line -> {});
                    } catch (IOException e) {
                        logger.warning("Failed to load log file " + path + ": " + e.getMessage());
                    }
                });
        } catch (IOException ignored) {
        }
    }
}
