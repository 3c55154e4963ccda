package org.bukkit.event;

/** Stand-in for the Paper API: an event that handlers may cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
