/*
 * Sends and receives byte payloads on named plugin messaging channels; incoming handlers get the
 * sending player and the payload.
 */
package dev.qualelio.core.api.server;

import java.util.Set;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

public interface ServerMessagingService {

    void send(Player player, String channel, byte[] payload);

    void registerOutgoing(String channel);

    void registerIncoming(String channel, BiConsumer<Player, byte[]> handler);

    void unregister(String channel);

    Set<String> registeredChannels();
}
