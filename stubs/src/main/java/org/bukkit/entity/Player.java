package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stand-in for the Paper API: a connected player. All that the player gets is printed after the
 * player's name.
 */
public final class Player implements HumanEntity, CommandSender {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final Set<PotionEffectType> effects = EnumSet.noneOf(PotionEffectType.class);
    private volatile Location location;
    private volatile boolean op;

    public Player(Server server, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        // The UUID an offline-mode server gives this name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission answers with the op flag alone, unlike Bukkit, which also weighs
        // permission defaults and attachments.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public void sendMessage(Component message) {
        print(LegacyComponentSerializer.legacySection().serialize(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        print("título: " + title + " | " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sonido: " + sound);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Only the effect type is kept, so duration and amplifier are dropped, and the result is
        // always true.
        effects.add(effect.getType());
        print("efecto+ " + effect.getType());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type)) {
            print("efecto- " + type);
        }
    }

    /** Hiding or showing oneself does nothing, as on the server. */
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) {
            print("deja de ver a " + player.getName());
        }
    }

    public void showPlayer(Plugin plugin, Player player) {
        if (player != this) {
            print("vuelve a ver a " + player.getName());
        }
    }

    public boolean teleport(Location location) {
        this.location = location;
        // Always succeeds at once with no teleport event fired, unlike Bukkit, where a cancelled
        // event makes teleport return false.
        print("teletransporte: " + location);
        return true;
    }

    public void kick(Component reason) {
        kickPlayer(LegacyComponentSerializer.legacySection().serialize(reason));
    }

    public void kickPlayer(String reason) {
        print("expulsado: " + reason);
        server.quit(this);
    }

    private void print(String text) {
        server.print("[" + name + "] " + text);
    }
}
