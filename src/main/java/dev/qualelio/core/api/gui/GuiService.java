/*
 * Tracks each player's open Menu. It opens menus, returns the current one (optionally narrowed to
 * a subclass) and tests its type.
 */
package dev.qualelio.core.api.gui;

import dev.qualelio.core.gui.Menu;

import java.util.Optional;

import org.bukkit.entity.Player;

public interface GuiService {
    void open(Menu menu, Player player);

    Optional<Menu> currentMenu(Player player);

    <T extends Menu> Optional<T> currentMenu(Player player, Class<T> menuType);

    boolean isViewing(Player player, Class<? extends Menu> menuType);

    void shutdown();
}
