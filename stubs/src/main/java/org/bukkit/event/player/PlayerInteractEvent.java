package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for the Paper API: a player uses an item or a block. */
public final class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    public PlayerInteractEvent(Player player) {
        super(player);
    }
}
