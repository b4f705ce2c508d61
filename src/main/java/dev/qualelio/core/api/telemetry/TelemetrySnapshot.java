/*
 * Immutable telemetry report of server state, plugin names and metrics grouped by contributor.
 */
package dev.qualelio.core.api.telemetry;

import java.util.List;
import java.util.Map;

public record TelemetrySnapshot(
        String installId,
        String collectedAt,
        String environment,
        int onlinePlayers,
        int maxPlayers,
        String minecraftVersion,
        String serverVersion,
        String javaVersion,
        List<String> qualelioPlugins,
        Map<String, Map<String, String>> contributorMetrics
) {
    /**
     * List.copyOf and Map.copyOf reject nulls and make the outer collections unmodifiable; the
     * inner metric maps are kept as given.
     */
    public TelemetrySnapshot {
        qualelioPlugins = List.copyOf(qualelioPlugins);
        contributorMetrics = Map.copyOf(contributorMetrics);
    }
}
