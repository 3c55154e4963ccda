package org.bukkit.potion;

/** Stand-in for the Paper API: the potion effects that the plugin uses. */
public enum PotionEffectType {
    BLINDNESS
}
