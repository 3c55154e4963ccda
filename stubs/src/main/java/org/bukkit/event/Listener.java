package org.bukkit.event;

/** Stand-in for the Paper API: a class whose @EventHandler methods receive events. */
public interface Listener {
}
