package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Stand-in for the Paper API: a player breaks a block. */
public final class BlockBreakEvent extends PlayerEvent implements Cancellable {

    public BlockBreakEvent(Player player) {
        super(player);
    }
}
