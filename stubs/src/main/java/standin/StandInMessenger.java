/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/** Keeps the plugins' channel registrations and hands incoming messages to their listeners. */
public final class StandInMessenger implements Messenger {
    private record Outgoing(Plugin plugin, String channel) {
    }

    private final CopyOnWriteArrayList<Outgoing> outgoing = new CopyOnWriteArrayList<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names are not checked here, unlike Bukkit's StandardMessenger, which rejects
        // invalid or reserved channel names when a plugin registers them.
        outgoing.addIfAbsent(new Outgoing(plugin, channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(registration -> registration.plugin() == plugin);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        // An identical registration is added a second time here, so its listener then gets each
        // message twice; Bukkit throws an IllegalArgumentException for a registration that already
        // exists.
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(registration -> registration.getPlugin() == plugin && registration.getChannel().equals(channel));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    @Override
    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        return incoming.stream().anyMatch(registration -> registration.getPlugin() == plugin && registration.getChannel().equals(channel));
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : incoming) {
            if (!registration.getChannel().equals(channel)) {
                continue;
            }
            try {
                registration.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable throwable) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass incoming plugin message to " + registration.getPlugin().getName(), throwable);
            }
        }
    }
}
