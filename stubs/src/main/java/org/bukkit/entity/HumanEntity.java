package org.bukkit.entity;

/** Stand-in for the Paper API: an entity with an inventory. */
public interface HumanEntity extends Entity {
}
