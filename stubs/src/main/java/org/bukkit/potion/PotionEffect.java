package org.bukkit.potion;

/** Stand-in for the Paper API: an effect of a type, for a number of ticks, at a level. */
public final class PotionEffect {

    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
