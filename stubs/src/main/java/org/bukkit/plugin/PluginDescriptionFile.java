/*
 * Reads plugin.yml for name, version, main and command names; a missing key becomes the text
 * "null", where Bukkit throws InvalidDescriptionException.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper API: the plugin.yml of a plugin, read for its name, version, main class
 * and commands.
 */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> values = new Yaml().load(stream);
        name = String.valueOf(values.get("name"));
        version = String.valueOf(values.get("version"));
        main = String.valueOf(values.get("main"));
        commands = values.get("commands") instanceof Map<?, ?> map ? ((Map<String, Object>) map).keySet() : Set.of();
    }

    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Set<String> getCommands() {
        return commands;
    }
}
