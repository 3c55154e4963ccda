package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for the Paper API: a player uses an entity. */
public final class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {

    public PlayerInteractEntityEvent(Player player) {
        super(player);
    }
}
