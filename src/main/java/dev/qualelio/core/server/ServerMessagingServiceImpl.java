/*
 * Registers plugin messaging channels with the server's Messenger and keeps its own record of
 * them. Outgoing channels go into a set that send checks before forwarding bytes through a player.
 * Incoming channels all share one listener, which looks up the handler stored for the message's
 * channel. unregister and shutdown clear both the Messenger registrations and the local records.
 */
package dev.qualelio.core.server;

import dev.qualelio.core.api.server.ServerMessagingService;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ServerMessagingServiceImpl implements ServerMessagingService {

    private final JavaPlugin plugin;
    /**
     * Keyed by channel name, with one handler per channel; a later registration replaces the
     * earlier one.
     */
    private final Map<String, BiConsumer<Player, byte[]>> handlers = new ConcurrentHashMap<>();
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    private final PluginMessageListener inboundDispatcher;

    public ServerMessagingServiceImpl(JavaPlugin plugin) {
        this.plugin = plugin;
        // Built once so every incoming channel registers the same listener instance; a message on
        // a channel with no stored handler is ignored.
        this.inboundDispatcher = (channel, player, message) -> {
            BiConsumer<Player, byte[]> handler = handlers.get(channel);
            if (handler != null) handler.accept(player, message);
        };
    }

    @Override
    public void send(Player via, String channel, byte[] data) {
        // The local set is checked rather than the Messenger, so a channel must go through
        // registerOutgoing first.
        if (!outgoing.contains(channel)) {
            throw new IllegalArgumentException("Channel '" + channel + "' was not registered as an outgoing channel.");
        }
        via.sendPluginMessage(plugin, channel, data);
    }

    @Override
    public void registerOutgoing(String channel) {
        Messenger messenger = plugin.getServer().getMessenger();
        if (!messenger.isOutgoingChannelRegistered(plugin, channel)) {
            messenger.registerOutgoingPluginChannel(plugin, channel);
        }
        outgoing.add(channel);
    }

    @Override
    public void registerIncoming(String channel, BiConsumer<Player, byte[]> handler) {
        Messenger messenger = plugin.getServer().getMessenger();

        // Ensure single registration of the BukkitAPI plugin message listener
        if (messenger.isIncomingChannelRegistered(plugin, channel)) {
            messenger.unregisterIncomingPluginChannel(plugin, channel);
        }
        messenger.registerIncomingPluginChannel(plugin, channel, inboundDispatcher);
        // The handler is stored after the listener is re-registered, so only the newest handler
        // for the channel receives messages.
        handlers.put(channel, handler);
    }

    @Override
    public void unregister(String channel) {
        Messenger messenger = plugin.getServer().getMessenger();

        if (messenger.isOutgoingChannelRegistered(plugin, channel)) {
            messenger.unregisterOutgoingPluginChannel(plugin, channel);
        }
        if (messenger.isIncomingChannelRegistered(plugin, channel)) {
            messenger.unregisterIncomingPluginChannel(plugin, channel);
        }

        outgoing.remove(channel);
        handlers.remove(channel);
    }

    @Override
    public Set<String> registeredChannels() {
        // A fresh set is built on each call, so the returned view is a snapshot that later
        // registrations do not change; a channel that is both outgoing and incoming appears once.
        Set<String> combined = ConcurrentHashMap.newKeySet();
        combined.addAll(outgoing);
        combined.addAll(handlers.keySet());
        return Collections.unmodifiableSet(combined);
    }

    public void shutdown() {
        // Drops every channel registered by this plugin
        var messenger = plugin.getServer().getMessenger();
        // These overloads remove every channel this plugin holds, including any registered outside
        // this class.
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
        handlers.clear();
        outgoing.clear();
    }
}
