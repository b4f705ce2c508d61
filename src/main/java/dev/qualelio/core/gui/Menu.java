package dev.qualelio.core.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Base of the menus that plugins define: owns the inventory it shows and hears the clicks in it. */
public abstract class Menu {
    private final Inventory inventory;

    protected Menu(int size, Component title) {
        // The inventory has no holder. The service matches it to its menu by identity. Bukkit
        // needs a size that is a multiple of 9, at most 54.
        this.inventory = Bukkit.createInventory(null, size, title);
    }

    public final Inventory inventory() {
        return inventory;
    }

    /** A click in this menu's inventory; the GUI service has already cancelled it. */
    public abstract void onClick(InventoryClickEvent event);
}
