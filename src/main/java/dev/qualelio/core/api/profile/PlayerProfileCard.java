/*
 * Immutable profile display card; its lines are copied into an unmodifiable list on construction.
 */
package dev.qualelio.core.api.profile;

import java.util.List;

import org.bukkit.Material;

public record PlayerProfileCard(String id, String title, Material icon, List<String> lines, int priority) {
    public PlayerProfileCard {
        lines = List.copyOf(lines);
    }
}
