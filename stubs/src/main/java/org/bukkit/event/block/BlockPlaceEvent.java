package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Stand-in for the Paper API: a player places a block. */
public final class BlockPlaceEvent extends PlayerEvent implements Cancellable {

    public BlockPlaceEvent(Player player) {
        super(player);
    }
}
