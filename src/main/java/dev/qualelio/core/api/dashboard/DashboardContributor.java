package dev.qualelio.core.api.dashboard;

import java.util.List;
import java.util.Map;

/**
 * Implemented by plugins that want to appear in the dashboard.
 *
 * <p>Register a contributor by calling {@link DashboardService#register(DashboardContributor)}.
 */
public interface DashboardContributor {
    /** Plugin identifier. */
    String pluginId();

    /** Name shown in the dashboard. */
    String displayName();

    /** Current plugin version string. */
    String version();

    /**
     * Returns a flat string to string map of module status values.
     */
    Map<String, String> statusSnapshot();

    /**
     * Returns the list of config fields this module exposes for editing.
     */
    List<DashboardConfigField> configFields();

    /**
     * Apply a config change from the dashboard.
     *
     * @param key   field key matching one of the {@link DashboardConfigField} entries
     * @param value new value as a string
     */
    String applyConfigChange(String key, String value);

    /**
     * Optional module-specific data for the dashboard.
     *
     * @return a map of key to value pairs; returns an empty map by default
     */
    default Map<String, Object> extraData() {
        // Map.of() is immutable, so callers must copy the result before adding entries.
        return Map.of();
    }

    /**
     * Optional action handler. Default: unsupported.
     *
     * @param action action name
     * @param params action parameters
     * @return response map with a {@code "success"} flag and a {@code "message"}
     */
    default Map<String, Object> handleAction(String action, Map<String, Object> params) {
        // Reports failure instead of throwing, for example "Action not supported: reset". A null
        // action still builds the message, as "null".
        return Map.of("success", false, "message", "Action not supported: " + action);
    }
}
