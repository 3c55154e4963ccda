package org.bukkit;

/** Stand-in for the Paper API: a world is only its name here. */
public final class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
