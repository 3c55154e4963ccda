package com.renbevel.securelogin;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads messages.yml from the data folder, copied there from the jar on first use, and turns its
 * entries into components. A key the file lacks shows its own name.
 */
public final class MessageManager {

    private final SecureLogin plugin;
    private FileConfiguration messages;

    public MessageManager(SecureLogin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public void reload() {
        load();
    }

    /**
     * The prefix followed by the key's text; each {name} is replaced by its value before the &
     * colour codes, which the values may carry too, are read.
     */
    public Component message(String key, Map<String, String> placeholders) {
        String text = messages.getString("prefix", "") + messages.getString(key, key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /** The key's text alone, without the prefix, for titles and kick reasons. */
    public Component rawMessage(String key) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(messages.getString(key, key));
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(message(key, placeholders));
    }
}
