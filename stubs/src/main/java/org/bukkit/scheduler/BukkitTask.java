/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
