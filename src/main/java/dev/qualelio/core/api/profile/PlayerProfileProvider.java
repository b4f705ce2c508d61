/*
 * Builds profile cards from a player snapshot; priority defaults to 100.
 */
package dev.qualelio.core.api.profile;

import java.util.List;

public interface PlayerProfileProvider {
    String id();

    default int priority() {
        return 100;
    }

    List<PlayerProfileCard> cards(PlayerProfileSnapshot snapshot);
}
