/*
 * Keeps players who have not logged in from acting on the server until the auth manager marks them
 * authenticated. On join, a player is blinded, optionally hidden, and prompted once a background
 * registration lookup comes back to the main thread. Most handlers cancel a player's action when
 * that player is unauthenticated and the matching protection.* switch is on. The captcha prompt
 * shown at join is answered in chat and checked in the chat handler, and revealPlayer undoes the
 * hiding that join applied.
 */
package com.renbevel.securelogin.listeners;

import com.renbevel.securelogin.SecureLogin;
import com.renbevel.securelogin.auth.AuthManager;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class AuthListener implements Listener {

    /**
     * Supplies config values, messages, sounds and the scheduler owner for every handler.
     */
    private final SecureLogin plugin;
    private final AuthManager authManager;

    public AuthListener(SecureLogin plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    /**
     * Runs at HIGHEST priority, so lower-priority join listeners have already run when blinding
     * and hiding begin.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Blinding and hiding happen at once, before the registration lookup finishes, so the
        // player is never visible or sighted while it is pending.
        applyBlindness(player);
        hideUnauthenticated(player);
        // The lookup finishes off the main thread, and runTask moves the reply back to the server
        // thread because the Bukkit calls below need it.
        authManager.isRegisteredAsync(uuid).thenAccept(registered -> Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have quit while the lookup ran, and sending messages or teleporting
            // would then act on a gone player.
            if (!player.isOnline()) {
                return;
            }

            authManager.prepareJoinState(player, registered);
            teleportToAuthSpawnIfConfigured(player);

            if (!registered) {
                // Only unregistered players can be asked for a captcha, and they still get
                // register-required afterwards.
                if (authManager.requiresCaptcha(uuid)) {
                    String code = authManager.ensureCaptcha(uuid);
                    plugin.sendMessage(player, "captcha-required", Map.of("code", code));
                    // The three numbers are ticks for fade-in, stay and fade-out: 10, 70 and 20
                    // ticks give 0.5, 3.5 and 1 seconds at 20 ticks a second.
                    player.sendTitle(
                        LegacyComponentSerializer.legacySection().serialize(plugin.rawMessage("captcha-required-title")),
                        LegacyComponentSerializer.legacySection().serialize(plugin.rawMessage("captcha-required-subtitle")),
                        10,
                        70,
                        20
                    );
                }
                plugin.sendMessage(player, "register-required");
                plugin.playSound(player, Sound.BLOCK_NOTE_BLOCK_BASS);
                return;
            }

            plugin.sendMessage(player, "login-required");
            plugin.playSound(player, Sound.BLOCK_NOTE_BLOCK_PLING);
        }));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Clearing the flag means a player who rejoins must log in again.
        authManager.setAuthenticated(uuid, false);
        // Drops the UUID without showing the player again; the player has left, so there is nobody
        // left to show.
        hiddenPlayers.remove(uuid);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (isAuthenticated(player)) {
            return;
        }
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-movement", true)) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        // Only a change of block counts as movement. Going from x 10.2 to 10.8 stays in block 10
        // and passes, as does turning the head. Going to x 11.1 enters block 11 and is undone.
        if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
            event.setTo(from);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (isAuthenticated(player)) {
            return;
        }

        // The captcha check comes before the protection switches, so an open captcha takes every
        // chat line as an answer even when protection is off.
        if (authManager.requiresCaptcha(uuid) && !authManager.hasPassedCaptcha(uuid)) {
            event.setCancelled(true);
            // The answer is checked here on the chat thread, and only the feedback is scheduled.
            var result = authManager.validateCaptcha(uuid, event.getMessage());

            // Sending messages and kicking are moved to the main thread. The isOnline check covers
            // a player who left before the task ran.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                if (result == AuthManager.CaptchaAttemptResult.SUCCESS) {
                    plugin.sendMessage(player, "captcha-success");
                    return;
                }
                if (result == AuthManager.CaptchaAttemptResult.FAILED_RETRY) {
                    plugin.sendMessage(player, "captcha-failed", Map.of(
                        "remaining", String.valueOf(authManager.getCaptchaRemainingAttempts(uuid))
                    ));
                    return;
                }
                if (result == AuthManager.CaptchaAttemptResult.FAILED_LIMIT) {
                    // Once the attempt limit is spent, the player is kicked instead of being told
                    // how many tries remain.
                    player.kick(plugin.message("captcha-kick"));
                }
            });
            return;
        }

        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-chat", true)) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (isAuthenticated(player)) {
            return;
        }
        // A pending captcha blocks every command but /captcha, which answers it; the allowed ones
        // are blocked too, and this does not depend on protection.enabled.
        String message = event.getMessage().toLowerCase(Locale.ROOT);
        if (authManager.requiresCaptcha(player.getUniqueId()) && !authManager.hasPassedCaptcha(player.getUniqueId())
                && !isCommand(message, "captcha")) {
            event.setCancelled(true);
            plugin.sendMessage(player, "register-captcha-first");
            return;
        }
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-commands", true)) {
            return;
        }
        // Each entry is a command name without its slash, compared case-insensitively by
        // isCommand.
        List<String> allowedCommands = plugin.getConfig().getStringList("protection.allowed-commands");
        for (String allowed : allowedCommands) {
            if (isCommand(message, allowed)) {
                return;
            }
        }
        event.setCancelled(true);
        plugin.sendMessage(player, "command-blocked");
    }

    /** Whether the lower-cased message runs the command, given without its slash. */
    private static boolean isCommand(String message, String name) {
        // For name "captcha", "/captcha" and "/captcha abc" match but "/captchas" does not,
        // because the trailing space marks where the name ends.
        String command = "/" + name.toLowerCase(Locale.ROOT);
        return message.equals(command) || message.startsWith(command + " ");
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-damage", true)) {
            return;
        }
        // Covers the unauthenticated player as the one taking damage, silently.
        if (event.getEntity() instanceof Player player && !isAuthenticated(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamageOther(EntityDamageByEntityEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-damage", true)) {
            return;
        }
        // Covers the unauthenticated player as the attacker, and tells them the action was
        // blocked. Both damage handlers share the block-damage switch.
        if (event.getDamager() instanceof Player player && !isAuthenticated(player)) {
            event.setCancelled(true);
            plugin.sendMessage(player, "blocked-action");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-inventory", true)) {
            return;
        }
        // getPlayer on an inventory event returns a HumanEntity, so the instanceof check narrows
        // it to a Player.
        if (event.getPlayer() instanceof Player player && !isAuthenticated(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-inventory", true)) {
            return;
        }
        if (event.getWhoClicked() instanceof Player player && !isAuthenticated(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-inventory", true)) {
            return;
        }
        if (event.getWhoClicked() instanceof Player player && !isAuthenticated(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Interacting, dropping, breaking, placing and entity interaction all share the
        // block-interaction switch.
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-interaction", true)) {
            return;
        }
        if (!isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-interaction", true)) {
            return;
        }
        if (!isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-interaction", true)) {
            return;
        }
        if (!isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-interaction", true)) {
            return;
        }
        if (!isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent event) {
        // Hunger has no switch of its own and follows protection.enabled alone.
        if (!isProtectionEnabled()) {
            return;
        }
        if (event.getEntity() instanceof Player player && !isAuthenticated(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        if (!isProtectionEnabled() || !plugin.getConfig().getBoolean("protection.block-interaction", true)) {
            return;
        }
        if (!isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Holds the UUIDs of players that hideUnauthenticated hid. revealPlayer acts only for players
     * in this set, and quitting removes them.
     */
    private final Set<UUID> hiddenPlayers = new HashSet<>();

    private boolean isProtectionEnabled() {
        // Every protection switch defaults to true when missing, so an empty config blocks
        // everything.
        return plugin.getConfig().getBoolean("protection.enabled", true);
    }

    private boolean isAuthenticated(Player player) {
        return authManager.isAuthenticated(player.getUniqueId());
    }

    private void applyBlindness(Player player) {
        // A duration of Integer.MAX_VALUE ticks keeps the effect on for as long as it stays
        // applied. Amplifier 1 is level II, and the three false flags turn off the ambient look,
        // the particles and the icon. Nothing in this listener removes it.
        PotionEffect blindness = new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false, false);
        player.addPotionEffect(blindness);
    }

    private void hideUnauthenticated(Player player) {
        if (!plugin.getConfig().getBoolean("protection.hide-unauthenticated", false)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Starting at false means a failed database lookup leads to hiding.
        boolean isRegistered = false;
        try {
            isRegistered = plugin.getDatabaseManager().isRegistered(uuid);
        } catch (Exception ignored) {
            // If DB fails, default to hide for safety.
        }
        // The player is hidden when either the database shows no registration or the auth manager
        // reports them unauthenticated.
        if (!isRegistered || !authManager.isAuthenticated(uuid)) {
            hiddenPlayers.add(uuid);
            // Hides the player only from those online at this moment.
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.hidePlayer(plugin, player);
            }
        }
    }

    public void revealPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        // remove returns false when the player was never hidden or was already revealed, so
        // calling this twice shows nobody twice.
        if (!hiddenPlayers.remove(uuid)) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.showPlayer(plugin, player);
        }
    }

    private void teleportToAuthSpawnIfConfigured(Player player) {
        if (!plugin.getConfig().getBoolean("spawn.enabled", false)) {
            return;
        }

        String worldName = plugin.getConfig().getString("spawn.world", "world");
        World world = Bukkit.getWorld(worldName);
        // An unknown world name skips the teleport and its message without any warning.
        if (world == null) {
            return;
        }

        // Missing keys default to the centre of block 0, height 100, 0, facing yaw 0 and pitch 0.
        double x = plugin.getConfig().getDouble("spawn.x", 0.5);
        double y = plugin.getConfig().getDouble("spawn.y", 100.0);
        double z = plugin.getConfig().getDouble("spawn.z", 0.5);
        // Config holds only doubles, so yaw and pitch are read as doubles and narrowed to the
        // floats that Location takes.
        float yaw = (float) plugin.getConfig().getDouble("spawn.yaw", 0.0);
        float pitch = (float) plugin.getConfig().getDouble("spawn.pitch", 0.0);

        Location location = new Location(world, x, y, z, yaw, pitch);
        player.teleport(location);
        // This message is sent only when the teleport actually happens, alongside the login or
        // register prompt.
        plugin.sendMessage(player, "not-authenticated", Map.of());
    }
}
