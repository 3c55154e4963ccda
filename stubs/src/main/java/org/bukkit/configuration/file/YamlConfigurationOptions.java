/*
 * Each setter writes straight into its configuration's fields, then returns this.
 */
package org.bukkit.configuration.file;

/** Stand-in for the Paper API: how a configuration is saved. */
public final class YamlConfigurationOptions {

    private final FileConfiguration config;

    YamlConfigurationOptions(FileConfiguration config) {
        this.config = config;
    }

    public YamlConfigurationOptions header(String header) {
        config.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        config.copyDefaults = copyDefaults;
        return this;
    }
}
