/*
 * Keeps timestamped copies of files from a config directory in a rollback-backups subfolder and
 * restores them on request. Each backup is named with the file name, a dot, the epoch-millisecond
 * time and .bak. listRollbackPoints parses that name back, and rollback rebuilds it from a chosen
 * timestamp. Creating a backup prunes that file's copies beyond the newest twenty.
 */
package dev.qualelio.core.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ConfigRollbackService {

    private final Path configDir;
    private final Path backupDir;
    private static final String BACKUP_SUFFIX = ".bak";
    private static final int MAX_BACKUPS_PER_FILE = 20;

    public ConfigRollbackService(Path configDir) throws IOException {
        this.configDir = configDir;
        this.backupDir = configDir.resolve("rollback-backups");
        Files.createDirectories(backupDir);
    }

    public void createBackup(String fileName) throws IOException {
        Path sourceFile = configDir.resolve(fileName);
        // A missing source file is not an error: nothing is copied and no pruning happens.
        if (!Files.exists(sourceFile)) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        String backupFileName = fileName + "." + timestamp + BACKUP_SUFFIX;
        Path backupFile = backupDir.resolve(backupFileName);

        Files.copy(sourceFile, backupFile);
        enforceMaxBackups(fileName);
    }

    public List<RollbackPoint> listRollbackPoints(String fileName) throws IOException {
        List<RollbackPoint> points = new ArrayList<>();
        try (Stream<Path> entries = Files.list(backupDir)) {
            entries
                .filter(p -> p.getFileName().toString().startsWith(fileName + "."))
                .forEach(p -> {
                    try {
                        String name = p.getFileName().toString();
                        // Stripping the prefix and the suffix leaves the timestamp, so
                        // config.yml.1234.bak becomes 1234. Names whose first remaining segment is
                        // not all digits are skipped.
                        String[] parts = name.replace(fileName + ".", "").replace(BACKUP_SUFFIX, "").split("\\.");
                        if (parts.length > 0 && parts[0].matches("\\d+")) {
                            long timestamp = Long.parseLong(parts[0]);
                            points.add(new RollbackPoint(fileName, timestamp, p.toFile().length()));
                        }
                    } catch (Exception ignored) {}
                });
        }

        // Newest first
        points.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return points;
    }

    public void rollback(String fileName, long timestamp) throws IOException {
        String backupFileName = fileName + "." + timestamp + BACKUP_SUFFIX;
        Path backupFile = backupDir.resolve(backupFileName);

        if (!Files.exists(backupFile)) {
            throw new IOException("Rollback point not found: " + fileName + " @ " + timestamp);
        }

        Path targetFile = configDir.resolve(fileName);
        // Backing up the current file before overwriting it lets the restore itself be undone, and
        // that new backup may prune the oldest one.
        if (Files.exists(targetFile)) {
            createBackup(fileName);
        }

        Files.copy(backupFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private void enforceMaxBackups(String fileName) throws IOException {
        List<RollbackPoint> points = listRollbackPoints(fileName);
        // Points come back newest first, so index 20 onward holds the oldest copies; with 22
        // backups, the entries at index 20 and 21 are deleted.
        for (int i = MAX_BACKUPS_PER_FILE; i < points.size(); i++) {
            RollbackPoint point = points.get(i);
            String backupFileName = fileName + "." + point.timestamp + BACKUP_SUFFIX;
            Files.deleteIfExists(backupDir.resolve(backupFileName));
        }
    }

    public static final class RollbackPoint {
        public final String fileName;
        public final long timestamp;
        public final long size;

        public RollbackPoint(String fileName, long timestamp, long size) {
            this.fileName = fileName;
            this.timestamp = timestamp;
            this.size = size;
        }

        /**
         * Renders the epoch-millisecond timestamp as an ISO-8601 UTC instant string.
         */
        public String getTimestampFormatted() {
            return Instant.ofEpochMilli(timestamp).toString();
        }
    }
}
