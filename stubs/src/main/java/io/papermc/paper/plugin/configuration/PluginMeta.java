package io.papermc.paper.plugin.configuration;

/** Stand-in for the Paper API: what a plugin says of itself in its plugin.yml. */
public interface PluginMeta {

    String getVersion();
}
