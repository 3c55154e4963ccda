package org.bukkit.entity;

/** Stand-in for the Paper API: anything in the world that events name. */
public interface Entity {
}
