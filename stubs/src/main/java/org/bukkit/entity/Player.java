/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, PluginMessageRecipient {
    int getPing();

    int getLevel();

    float getExp();

    boolean getAllowFlight();

    boolean isFlying();

    boolean isSprinting();

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
