/*
 * Supplies named string metrics for telemetry; priority defaults to 100.
 */
package dev.qualelio.core.api.telemetry;

import java.util.Map;

public interface TelemetryContributor {
    String id();

    default int priority() {
        return 100;
    }

    Map<String, String> metrics();
}
