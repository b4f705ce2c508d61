/* Stand-in for the PlaceholderAPI API, written for HeliosCore: not PlaceholderAPI's code. */
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderHook {
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }
}
