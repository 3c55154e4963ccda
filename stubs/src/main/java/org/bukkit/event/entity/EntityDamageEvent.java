package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for the Paper API: an entity is hurt. */
public class EntityDamageEvent extends Event implements Cancellable {

    private final Entity entity;

    public EntityDamageEvent(Entity entity) {
        this.entity = entity;
    }

    public final Entity getEntity() {
        return entity;
    }
}
