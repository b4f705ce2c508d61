/*
 * Builds telemetry snapshots on demand, manages metric contributors, and reports enablement,
 * remote publishing, install id, environment, endpoint and last publish summary.
 */
package dev.qualelio.core.api.telemetry;

import java.util.List;

public interface TelemetryService {
    TelemetrySnapshot snapshotNow();

    void registerContributor(TelemetryContributor contributor);

    void unregisterContributor(TelemetryContributor contributor);

    List<String> contributorIds();

    boolean enabled();

    boolean remotePublishingEnabled();

    String installId();

    String environment();

    String remoteEndpoint();

    String lastPublishSummary();
}
