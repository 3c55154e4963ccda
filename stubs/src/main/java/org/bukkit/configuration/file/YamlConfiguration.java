package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in for the Paper API: a configuration loaded from a YAML file. */
public final class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfigurationOptions options() {
        return options;
    }

    /** A missing file gives an empty configuration; an unreadable one is reported and gives one too. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> values) {
                config.root.putAll((Map<String, Object>) values);
            }
        } catch (IOException | YAMLException exception) {
            System.err.println("No se pudo cargar " + file + ": " + exception.getMessage());
        }
        return config;
    }
}
