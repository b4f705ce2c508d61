/*
 * Tracks which Menu each player currently has open, keyed by player UUID, and routes inventory
 * events to it. The constructor registers this object as a Bukkit listener. open shows the menu's
 * inventory and then records it. Clicks and drags in that inventory are cancelled, with clicks
 * also passed to the menu, and close or quit events drop the record.
 */
package dev.qualelio.core.gui;

import dev.qualelio.core.api.gui.GuiService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class GuiServiceImpl implements GuiService, Listener {

    private final Map<UUID, Menu> openMenus = new ConcurrentHashMap<>();

    public GuiServiceImpl(JavaPlugin plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void open(Menu menu, Player player) {
        player.openInventory(menu.inventory());
        // Recorded after the inventory is shown, so a close event raised for the same inventory
        // while opening cannot erase this entry.
        openMenus.put(player.getUniqueId(), menu);
    }

    @Override
    public Optional<Menu> currentMenu(Player player) {
        return Optional.ofNullable(openMenus.get(player.getUniqueId()));
    }

    @Override
    public <T extends Menu> Optional<T> currentMenu(Player player, Class<T> menuType) {
        return currentMenu(player).filter(menuType::isInstance).map(menuType::cast);
    }

    @Override
    public boolean isViewing(Player player, Class<? extends Menu> menuType) {
        return currentMenu(player, menuType).isPresent();
    }

    @Override
    public void shutdown() {
        // Offline players are skipped. Entries removed by close events fired during the loop do no
        // harm, because ConcurrentHashMap iterators tolerate changes, and clear removes whatever
        // remains.
        for (UUID playerId : openMenus.keySet()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.closeInventory();
            }
        }
        openMenus.clear();
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Menu menu = openMenus.get(event.getWhoClicked().getUniqueId());
        // Identity comparison means only events on this exact Inventory object count. getInventory
        // is the view's top inventory, so clicks in the player's own inventory below the menu are
        // also cancelled and forwarded.
        if (menu != null && event.getInventory() == menu.inventory()) {
            event.setCancelled(true);
            menu.onClick(event);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Menu menu = openMenus.get(event.getWhoClicked().getUniqueId());
        if (menu != null && event.getInventory() == menu.inventory()) {
            // Drags are cancelled but never forwarded to the menu.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Menu menu = openMenus.get(event.getPlayer().getUniqueId());
        // Removed only when the closed inventory is the recorded menu's, so closing some other
        // inventory keeps the record.
        if (menu != null && event.getInventory() == menu.inventory()) {
            openMenus.remove(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removed unconditionally on quit, whatever inventory was open.
        openMenus.remove(event.getPlayer().getUniqueId());
    }
}
