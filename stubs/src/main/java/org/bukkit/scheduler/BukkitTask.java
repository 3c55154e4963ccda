package org.bukkit.scheduler;

/** Stand-in for the Paper API: a handle on a scheduled task. */
public interface BukkitTask {
}
