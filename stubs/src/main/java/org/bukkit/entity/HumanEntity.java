/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Declares only a few of Paper's methods, here rather than inherited.
 */
public interface HumanEntity {
    UUID getUniqueId();

    String getName();

    World getWorld();

    Location getLocation();

    GameMode getGameMode();

    double getHealth();

    double getAbsorptionAmount();

    int getFoodLevel();

    float getSaturation();

    AttributeInstance getAttribute(Attribute attribute);

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
