package dev.qualelio.core.api.dashboard;

import java.util.List;

/**
 * HeliosCore's dashboard registry and server lifecycle manager.
 * Obtain via {@code helios.dashboard()}.
 */
public interface DashboardService {
    /**
     * Register a plugin's dashboard contributor.
     */
    void register(DashboardContributor contributor);

    /** Unregister a contributor by its plugin ID. */
    void unregister(String pluginId);

    /** Returns all currently registered contributors. */
    List<DashboardContributor> contributors();

    /**
     * These four control the dashboard server itself, separately from the contributor registry.
     */
    boolean isRunning();

    int port();

    void start();

    void stop();
}
