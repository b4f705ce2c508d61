/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit;

public interface Sound extends Keyed {
    Sound BLOCK_BELL_USE = () -> NamespacedKey.minecraft("block.bell.use");
    Sound BLOCK_NOTE_BLOCK_BASS = () -> NamespacedKey.minecraft("block.note_block.bass");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = () -> NamespacedKey.minecraft("entity.experience_orb.pickup");
    Sound ENTITY_VILLAGER_NO = () -> NamespacedKey.minecraft("entity.villager.no");
    Sound UI_BUTTON_CLICK = () -> NamespacedKey.minecraft("ui.button.click");
}
