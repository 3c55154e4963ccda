package org.bukkit;

/** Stand-in for the Paper API: the sounds that the plugin plays. */
public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_ITEM_BREAK,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO
}
