package org.bukkit.event;

/**
 * Stand-in for the Paper API: the base of all events. Only those that implement Cancellable are
 * cancelled by handlers.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
