package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** Stand-in for the Paper API: a loaded plugin. */
public interface Plugin {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
