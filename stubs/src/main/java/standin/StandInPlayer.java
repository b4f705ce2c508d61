/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

/** A player known to the stand-in server, online or not, with an offline-mode UUID. */
public final class StandInPlayer extends StandInSender implements Player {
    private record View(Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {
    }

    /** A plugin message sent to this player. */
    public record PluginMessage(String channel, byte[] message) {
    }

    private final StandInServer server;
    private final UUID uniqueId;
    private final String name;
    private final List<PluginMessage> pluginMessages = new CopyOnWriteArrayList<>();
    private final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean online;
    private volatile long firstPlayed;
    private volatile long lastSeen;
    private volatile InventoryView view;

    StandInPlayer(StandInServer server, UUID uniqueId, String name) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.name = name;
    }

    void setOnline(boolean online) {
        long now = System.currentTimeMillis();
        if (online && firstPlayed == 0L) {
            firstPlayed = now;
        }
        this.online = online;
        this.lastSeen = now;
    }

    /** Clicks a slot of the open inventory, if any; true when a plugin cancelled the click. */
    public boolean click(int slot) {
        return interact(open -> new InventoryClickEvent(open, slot));
    }

    /** Drags items across slots of the open inventory, if any; true when a plugin cancelled the drag. */
    public boolean drag() {
        return interact(InventoryDragEvent::new);
    }

    private boolean interact(Function<InventoryView, InventoryInteractEvent> interaction) {
        return server.callSync(() -> {
            if (view == null) {
                return false;
            }
            InventoryInteractEvent event = interaction.apply(view);
            server.getPluginManager().callEvent(event);
            return event.isCancelled();
        });
    }

    /** The plugin messages sent to this player, oldest first. */
    public List<PluginMessage> pluginMessages() {
        return pluginMessages;
    }

    @Override
    protected String outputPrefix() {
        return "(to " + name + ") ";
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean effective = effectivePermissions().get(node.toLowerCase(Locale.ROOT));
        if (effective != null) {
            return effective;
        }
        Permission permission = server.getPluginManager().getPermission(node);
        return permission != null ? permission.getDefault().getValue(op) : op;
    }

    private Map<String, Boolean> effectivePermissions() {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission permission : server.getPluginManager().permissions()) {
            if (permission.getDefault().getValue(op)) {
                effective.put(permission.getName().toLowerCase(Locale.ROOT), true);
                addChildren(permission.getChildren(), false, effective);
            }
        }
        return effective;
    }

    private void addChildren(Map<String, Boolean> children, boolean invert, Map<String, Boolean> effective) {
        children.forEach((child, granted) -> {
            boolean value = granted ^ invert;
            effective.put(child.toLowerCase(Locale.ROOT), value);
            Permission permission = server.getPluginManager().getPermission(child);
            if (permission != null) {
                addChildren(permission.getChildren(), !value, effective);
            }
        });
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return firstPlayed > 0L;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastSeen() {
        return online ? System.currentTimeMillis() : lastSeen;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // Typed statistics are accepted without their block, item or entity argument; Bukkit
        // throws IllegalArgumentException when such a statistic is read this way.
        return statistics.getOrDefault(statistic, 0);
    }

    public void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    @Override
    public World getWorld() {
        return server.getWorlds().getFirst();
    }

    @Override
    public Location getLocation() {
        // Always the same spot in the first world, whatever the player did; a Paper player reports
        // their real position.
        return new Location(getWorld(), 0.5D, 64.0D, 0.5D);
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public double getHealth() {
        return 20.0D;
    }

    @Override
    public double getAbsorptionAmount() {
        return 0.0D;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public float getSaturation() {
        return 5.0F;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health is answered, with a fixed 20, and every other attribute gives null;
        // Paper returns the player's real attribute instance.
        return attribute == Attribute.MAX_HEALTH ? () -> 20.0D : null;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so no plugin can cancel the opening, unlike Paper.
        closeInventory();
        view = new View(inventory, this);
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView open = view;
        if (open != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(open));
            view = null;
        }
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public float getExp() {
        return 0.0F;
    }

    @Override
    public boolean getAllowFlight() {
        return false;
    }

    @Override
    public boolean isFlying() {
        return false;
    }

    @Override
    public boolean isSprinting() {
        return false;
    }

    @Override
    public boolean isSneaking() {
        return false;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // An unregistered channel throws IllegalArgumentException here, where Bukkit throws
        // ChannelNotRegisteredException, and no size limit is checked, where Bukkit throws
        // MessageTooLargeException for an oversized message.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered the outgoing channel " + channel);
        }
        pluginMessages.add(new PluginMessage(channel, message));
    }
}
