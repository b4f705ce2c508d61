/*
 * Samples heap, system load, root disk space, the Java version and the live thread count through
 * the standard management beans and system properties, grading each OK, CAUTION or WARNING.
 * runDiagnostics runs the five checks in a fixed order and wraps them in a report whose overall
 * status is the worst grade present and which flattens into name, status and message maps.
 */
package dev.qualelio.core.diagnostic;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DiagnosticService {

    public DiagnosticReport runDiagnostics() {
        List<CheckResult> checks = new ArrayList<>();

        // Memory check
        checks.add(checkMemory());

        // CPU check
        checks.add(checkCpu());

        // Disk space check
        checks.add(checkDiskSpace());

        // Java version check
        checks.add(checkJavaVersion());

        // Thread check
        checks.add(checkThreads());

        return new DiagnosticReport(checks);
    }

    private CheckResult checkMemory() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        long heapUsed = memory.getHeapMemoryUsage().getUsed();
        long heapMax = memory.getHeapMemoryUsage().getMax();
        // Integer division truncates: 950 MB used of 1,000 MB gives 95 and WARNING, while exactly
        // 90 is still OK because the test is strictly greater than 90.
        long heapPercent = (heapUsed * 100) / heapMax;

        String status = heapPercent > 90 ? "WARNING" : "OK";
        String message = String.format("Heap: %,d MB / %,d MB (%.0f%%)", heapUsed / 1024 / 1024, heapMax / 1024 / 1024, (double) heapPercent);
        return new CheckResult("Memory", status, message);
    }

    private CheckResult checkCpu() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        double loadAverage = os.getSystemLoadAverage();
        int availableProcessors = os.getAvailableProcessors();

        // A negative load average means the platform does not provide one
        String status, message;
        if (loadAverage >= 0) {
            // The limit is 80% of the cores: with 8 processors a load of 7.0 exceeds 6.4, so it
            // reports WARNING and shows 88% in the message.
            status = loadAverage > availableProcessors * 0.8 ? "WARNING" : "OK";
            message = String.format("Load: %.2f / %d (%.0f%%)", loadAverage, availableProcessors, (loadAverage / availableProcessors * 100));
        } else {
            status = "OK";
            message = String.format("Load: Unavailable / %d", availableProcessors);
        }

        return new CheckResult("CPU", status, message);
    }

    private CheckResult checkDiskSpace() {
        // Measures the filesystem holding the root path; space not usable by this JVM counts as
        // used in the percentage.
        File root = new File("/");
        long usableSpace = root.getUsableSpace();
        long totalSpace = root.getTotalSpace();
        long usedPercent = ((totalSpace - usableSpace) * 100) / totalSpace;

        // The WARNING test comes first, so 95% used gives WARNING and 80% gives CAUTION.
        String status = usedPercent > 90 ? "WARNING" : usedPercent > 75 ? "CAUTION" : "OK";
        String message = String.format("Disk: %,d MB free / %,d MB total (%.0f%% used)", usableSpace / 1024 / 1024, totalSpace / 1024 / 1024, (double) usedPercent);
        return new CheckResult("Disk", status, message);
    }

    private CheckResult checkJavaVersion() {
        String javaVersion = System.getProperty("java.version");
        String vendor = System.getProperty("java.vendor");
        // Only version strings starting with 21 grade OK; any other runtime, older or newer, is
        // marked CAUTION.
        String status = javaVersion.startsWith("21") ? "OK" : "CAUTION";
        String message = vendor + " " + javaVersion;
        return new CheckResult("Java", status, message);
    }

    private CheckResult checkThreads() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long threadCount = threadBean.getThreadCount();
        long peakThreadCount = threadBean.getPeakThreadCount();

        // Only the current count is graded; the peak is shown for context.
        String status = threadCount > 500 ? "WARNING" : "OK";
        String message = String.format("Threads: %,d (peak: %,d)", threadCount, peakThreadCount);
        return new CheckResult("Threads", status, message);
    }

    public static final class DiagnosticReport {
        public final List<CheckResult> checks;
        /**
         * Wall-clock milliseconds since the epoch, taken when the report object is built.
         */
        public final long generatedAt;

        public DiagnosticReport(List<CheckResult> checks) {
            // The list is stored as given, so later changes by the caller show up in the report.
            this.checks = checks;
            this.generatedAt = System.currentTimeMillis();
        }

        public String getOverallStatus() {
            // Statuses are tested from most to least severe; none of this class's checks produce
            // ERROR, and an empty list reports OK.
            if (checks.stream().anyMatch(c -> "ERROR".equals(c.status))) return "ERROR";
            if (checks.stream().anyMatch(c -> "WARNING".equals(c.status))) return "WARNING";
            if (checks.stream().anyMatch(c -> "CAUTION".equals(c.status))) return "CAUTION";
            return "OK";
        }

        public List<Map<String, Object>> toList() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (CheckResult check : checks) {
                list.add(check.toMap());
            }
            return list;
        }
    }

    public static final class CheckResult {
        public final String name;
        public final String status;
        public final String message;

        public CheckResult(String name, String status, String message) {
            this.name = name;
            this.status = status;
            this.message = message;
        }

        public Map<String, Object> toMap() {
            // LinkedHashMap keeps the keys in name, status, message order when iterated.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("status", status);
            map.put("message", message);
            return map;
        }
    }
}
