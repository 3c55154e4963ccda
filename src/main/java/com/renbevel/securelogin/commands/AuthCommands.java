/*
 * Handles the player commands register, login, unregister, captcha and changepassword. Each case
 * first runs synchronous checks on authentication state, configuration switches and argument
 * count. It then calls an AuthManager method and turns the result it returns into message keys,
 * sounds and effects. For the asynchronous password operations, the future's result is moved back
 * onto the server's main thread with the scheduler before the player is touched. A successful
 * register or login removes blindness and asks the auth listener to reveal the player, while a
 * successful unregister applies blindness again.
 */
package com.renbevel.securelogin.commands;

import com.renbevel.securelogin.SecureLogin;
import com.renbevel.securelogin.auth.AuthManager;

import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Registered as the executor for several commands and dispatches on the command's registered name,
 * so an alias typed by the player lands in the same case as the main name.
 */
public final class AuthCommands implements CommandExecutor {

    /**
     * Used for messages, config lookups, sounds, the auth listener and as the owner of the tasks
     * scheduled back onto the main thread.
     */
    private final SecureLogin plugin;
    private final AuthManager authManager;

    public AuthCommands(SecureLogin plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get only-player; the pattern variable binds the
        // sender as a Player for the rest of the method.
        if (!(sender instanceof Player player)) {
            plugin.sendMessage(sender, "only-player");
            return true;
        }

        // Lowercasing makes matching independent of how the name was registered, and any name not
        // listed falls to the default case.
        switch (command.getName().toLowerCase()) {
            case "register" -> {
                // Refuses accounts that are already authenticated.
                if (authManager.isAuthenticated(player.getUniqueId())) {
                    plugin.sendMessage(player, "already-authenticated");
                    return true;
                }
                // Syntax: /register <password> <confirmation>.
                if (args.length != 2) {
                    plugin.sendMessage(player, "usage-register");
                    return true;
                }
                // Checks that both passwords typed match.
                if (!args[0].equals(args[1])) {
                    plugin.sendMessage(player, "register-password-mismatch");
                    return true;
                }
                // While a captcha is pending, registration is refused until it is solved.
                if (authManager.requiresCaptcha(player.getUniqueId()) && !authManager.hasPassedCaptcha(player.getUniqueId())) {
                    plugin.sendMessage(player, "register-captcha-first");
                    return true;
                }
                // The future may complete off the main thread, so runTask moves the handling back
                // onto it before the Bukkit player API is used.
                authManager.registerAsync(player, args[0]).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have disconnected while the asynchronous work ran; in that
                    // case the result is dropped.
                    if (!player.isOnline()) return;
                    if (result == AuthManager.AuthResult.SUCCESS) {
                        player.removePotionEffect(PotionEffectType.BLINDNESS);
                        plugin.playSound(player, Sound.ENTITY_PLAYER_LEVELUP);
                        plugin.sendMessage(player, "register-success");
                        plugin.getAuthListener().revealPlayer(player);
                    } else if (result == AuthManager.AuthResult.ALREADY_REGISTERED) {
                        plugin.sendMessage(player, "already-registered");
                    } else if (result == AuthManager.AuthResult.PASSWORD_TOO_SHORT) {
                        // The limit is read again at message time with the same defaults, so if
                        // the config sets the minimum to 8, the player sees "8" in place of {min}.
                        int min = plugin.getConfig().getInt("password-validation.password-min-length", 6);
                        plugin.sendMessage(player, "register-password-short", Map.of("min", String.valueOf(min)));
                    } else if (result == AuthManager.AuthResult.PASSWORD_TOO_LONG) {
                        int max = plugin.getConfig().getInt("password-validation.password-max-length", 64);
                        plugin.sendMessage(player, "register-password-long", Map.of("max", String.valueOf(max)));
                    } else if (result == AuthManager.AuthResult.PASSWORD_BLOCKED) {
                        plugin.sendMessage(player, "register-password-blocked");
                    } else if (result == AuthManager.AuthResult.PASSWORD_INVALID_CHARS) {
                        plugin.sendMessage(player, "register-password-chars");
                    } else if (result == AuthManager.AuthResult.CAPTCHA_REQUIRED) {
                        // Reuses the pre-check message in case the asynchronous check still
                        // reports a pending captcha.
                        plugin.sendMessage(player, "register-captcha-first");
                    } else {
                        // Any result not listed above falls back to the generic blocked-action
                        // message.
                        plugin.sendMessage(player, "blocked-action");
                    }
                }));
                return true;
            }
            case "login" -> {
                // Refuses sessions that are already open.
                if (authManager.isAuthenticated(player.getUniqueId())) {
                    plugin.sendMessage(player, "already-authenticated");
                    return true;
                }
                // Syntax: /login <password>.
                if (args.length != 1) {
                    plugin.sendMessage(player, "usage-login");
                    return true;
                }
                // Follows the same pattern as register: the main-thread hop comes first, then the
                // online check, then the mapping from result to message.
                authManager.loginAsync(player, args[0]).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (result == AuthManager.AuthResult.SUCCESS) {
                        player.removePotionEffect(PotionEffectType.BLINDNESS);
                        plugin.playSound(player, Sound.ENTITY_PLAYER_LEVELUP);
                        plugin.sendMessage(player, "login-success");
                        plugin.getAuthListener().revealPlayer(player);
                    } else if (result == AuthManager.AuthResult.NOT_REGISTERED) {
                        plugin.sendMessage(player, "not-registered");
                    } else if (result == AuthManager.AuthResult.COOLDOWN_ACTIVE) {
                        // The remaining seconds are queried when the message is built, so they
                        // reflect the cooldown as it stands on the main thread.
                        plugin.sendMessage(player, "cooldown-active", Map.of("seconds", String.valueOf(authManager.getCooldownSecondsLeft(player.getUniqueId()))));
                    } else if (result == AuthManager.AuthResult.IP_BLOCKED) {
                        // The IP is derived from the socket address, and the literal "unknown" is
                        // used when either the address or its InetAddress is null.
                        String ip = player.getAddress() != null && player.getAddress().getAddress() != null
                                ? player.getAddress().getAddress().getHostAddress()
                                : "unknown";
                        plugin.sendMessage(player, "ip-blocked", Map.of("minutes", String.valueOf(authManager.getBlockedIpMinutesLeft(ip))));
                    } else if (result == AuthManager.AuthResult.INVALID_PASSWORD) {
                        plugin.playSound(player, Sound.ENTITY_VILLAGER_NO);
                        plugin.sendMessage(player, "login-failed");
                    } else {
                        plugin.sendMessage(player, "blocked-action");
                    }
                }));
                return true;
            }
            case "unregister" -> {
                // Can be turned off with commands.unregister.
                if (!plugin.getConfig().getBoolean("commands.unregister", true)) {
                    plugin.sendMessage(player, "feature-disabled", Map.of("feature", "&6/unregister"));
                    return true;
                }
                // Syntax: /unregister <current_password>.
                if (args.length != 1) {
                    plugin.sendMessage(player, "unregister-usage");
                    return true;
                }
                // The current password is passed to AuthManager, which decides between SUCCESS,
                // NOT_REGISTERED and INVALID_PASSWORD.
                authManager.unregisterAsync(player, args[0]).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    switch (result) {
                        case SUCCESS -> {
                            // A duration of Integer.MAX_VALUE ticks with amplifier 1 and no
                            // ambient, particles or icon keeps the player blind until a later
                            // register or login removes the effect.
                            player.addPotionEffect(new PotionEffect(
                                    PotionEffectType.BLINDNESS,
                                    Integer.MAX_VALUE, 1, false, false, false));
                            plugin.playSound(player, Sound.ENTITY_ITEM_BREAK);
                            plugin.sendMessage(player, "unregister-success");
                        }
                        case NOT_REGISTERED -> plugin.sendMessage(player, "unregister-not-registered");
                        case INVALID_PASSWORD -> plugin.sendMessage(player, "unregister-wrong-password");
                        // Any other result maps to blocked-action, as in the other commands.
                        default -> plugin.sendMessage(player, "blocked-action");
                    }
                }));
                return true;
            }
            case "captcha" -> {
                // Syntax: /captcha <code>.
                if (args.length != 1) {
                    plugin.sendMessage(player, "captcha-usage");
                    return true;
                }
                // The command only makes sense while a captcha is pending for this player.
                if (!authManager.requiresCaptcha(player.getUniqueId())) {
                    plugin.sendMessage(player, "captcha-not-required");
                    return true;
                }
                // Unlike the password commands, captcha validation is synchronous and runs on the
                // command thread, so no scheduler hop is needed.
                AuthManager.CaptchaAttemptResult result = authManager.validateCaptcha(player.getUniqueId(), args[0]);
                switch (result) {
                    case SUCCESS -> {
                        plugin.playSound(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
                        plugin.sendMessage(player, "captcha-success");
                        // Also shows a short title to make the success stand out.
                        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
                        // sendTitle takes strings, so the message components are serialized to
                        // section-sign colour codes. The timings are 10, 40 and 20 ticks, which at
                        // 20 ticks per second is a 0.5 s fade-in, a 2 s stay and a 1 s fade-out.
                        player.sendTitle(
                            legacy.serialize(plugin.rawMessage("captcha-success-title")),
                            legacy.serialize(plugin.rawMessage("captcha-success-subtitle")),
                            10, 40, 20
                        );
                    }
                    case FAILED_RETRY -> {
                        plugin.playSound(player, Sound.ENTITY_VILLAGER_NO);
                        // This is read after validateCaptcha has recorded the failure, so the
                        // count shown already excludes the attempt just made.
                        int remaining = authManager.getCaptchaRemainingAttempts(player.getUniqueId());
                        plugin.sendMessage(player, "captcha-failed", Map.of("remaining", String.valueOf(remaining)));
                    }
                    // Once the attempt limit is reached the player is disconnected, with the kick
                    // text serialized to legacy colour codes.
                    case FAILED_LIMIT -> player.kickPlayer(LegacyComponentSerializer.legacySection()
                            .serialize(plugin.getMessageManager().rawMessage("captcha-kick")));
                    // The manager can still report that no captcha was needed, and that case is
                    // answered with the same message as the pre-check.
                    case NOT_REQUIRED -> plugin.sendMessage(player, "captcha-not-required");
                }
                return true;
            }
            case "changepassword" -> {
                // Can be turned off with commands.changepassword.
                if (!plugin.getConfig().getBoolean("commands.changepassword", true)) {
                    plugin.sendMessage(player, "feature-disabled", Map.of("feature", "&6/changepassword"));
                    return true;
                }
                // The player must be logged in to change their password.
                if (!authManager.isAuthenticated(player.getUniqueId())) {
                    plugin.sendMessage(player, "changepassword-not-authenticated");
                    return true;
                }
                // Syntax: /changepassword <old_password> <new_password>.
                if (args.length != 2) {
                    plugin.sendMessage(player, "usage-change-password");
                    return true;
                }
                // Unlike register there is no confirmation argument: args[0] is the old password
                // and args[1] is the new one.
                authManager.changePasswordAsync(player, args[0], args[1]).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (result == AuthManager.AuthResult.SUCCESS) {
                        plugin.playSound(player, Sound.BLOCK_NOTE_BLOCK_PLING);
                        plugin.sendMessage(player, "changepassword-success");
                    } else if (result == AuthManager.AuthResult.INVALID_OLD_PASSWORD) {
                        plugin.sendMessage(player, "changepassword-wrong-old");
                    } else if (result == AuthManager.AuthResult.PASSWORD_TOO_SHORT) {
                        // The same length limits and register-* message keys are reused, so
                        // password rule errors read identically for registration and password
                        // changes.
                        int min = plugin.getConfig().getInt("password-validation.password-min-length", 6);
                        plugin.sendMessage(player, "register-password-short", Map.of("min", String.valueOf(min)));
                    } else if (result == AuthManager.AuthResult.PASSWORD_TOO_LONG) {
                        int max = plugin.getConfig().getInt("password-validation.password-max-length", 64);
                        plugin.sendMessage(player, "register-password-long", Map.of("max", String.valueOf(max)));
                    } else if (result == AuthManager.AuthResult.PASSWORD_BLOCKED) {
                        plugin.sendMessage(player, "register-password-blocked");
                    } else if (result == AuthManager.AuthResult.PASSWORD_INVALID_CHARS) {
                        plugin.sendMessage(player, "register-password-chars");
                    } else {
                        // Any other result, including ones this command does not expect, ends in
                        // blocked-action.
                        plugin.sendMessage(player, "blocked-action");
                    }
                }));
                return true;
            }
            default -> {
                // Returning true even for unknown names stops the server from printing the
                // command's usage text; every branch in this method does the same.
                return true;
            }
        }
    }
}
