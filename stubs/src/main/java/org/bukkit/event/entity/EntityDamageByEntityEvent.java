package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Stand-in for the Paper API: an entity is hurt by another, the damager. */
public final class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
