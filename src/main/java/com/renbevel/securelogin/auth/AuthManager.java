/*
 * Tracks who is logged in on a Bukkit server and runs registration, login, unregistration and
 * password changes on Bukkit's async scheduler, reading and writing accounts through
 * DatabaseManager and hashing with BCrypt. In-memory concurrent maps hold the session state: the
 * authenticated set, per-UUID failure counts and cooldowns, per-IP failure counts and blocks, and
 * pending captchas. prepareJoinState resets a joining player and may assign a captcha, which
 * registerAsync then requires to be solved through validateCaptcha. A timer from startCleanupTask
 * prunes expired cooldowns, IP blocks and captchas. Config values are read on every call, so edits
 * take effect without rebuilding the manager.
 */
package com.renbevel.securelogin.auth;

import com.renbevel.securelogin.SecureLogin;
import com.renbevel.securelogin.database.DatabaseManager;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.mindrot.jbcrypt.BCrypt;

public final class AuthManager {
    /**
     * Outcome of validateCaptcha; NOT_REQUIRED means no captcha is pending for that UUID.
     */
    public enum CaptchaAttemptResult {
        SUCCESS,
        FAILED_RETRY,
        FAILED_LIMIT,
        NOT_REQUIRED
    }

    /**
     * Result of the async account operations and of validatePassword; only SUCCESS changes
     * in-memory session state.
     */
    public enum AuthResult {
        SUCCESS,
        ALREADY_REGISTERED,
        NOT_REGISTERED,
        INVALID_PASSWORD,
        INVALID_OLD_PASSWORD,
        PASSWORD_TOO_SHORT,
        PASSWORD_TOO_LONG,
        PASSWORD_INVALID_CHARS,
        PASSWORD_BLOCKED,
        COOLDOWN_ACTIVE,
        IP_BLOCKED,
        CAPTCHA_REQUIRED,
        ERROR
    }

    private final SecureLogin plugin;
    private final DatabaseManager databaseManager;
    /**
     * Concurrent set, because the async completions add to it off the main thread.
     */
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    /**
     * Failed logins per UUID since the last success; cleanup never prunes it, so once the
     * threshold is reached every further failure re-arms the cooldown.
     */
    private final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();
    private final Map<UUID, Long> loginCooldownUntil = new ConcurrentHashMap<>();
    /**
     * Failed logins per IP across all accounts; cleared by a successful login from that IP or once
     * its block expires.
     */
    private final Map<String, Integer> ipFailedAttempts = new ConcurrentHashMap<>();
    private final Map<String, Long> blockedIpsUntil = new ConcurrentHashMap<>();
    /**
     * A captcha keyed by UUID; its presence is what requiresCaptcha reports.
     */
    private final Map<UUID, CaptchaData> pendingCaptcha = new ConcurrentHashMap<>();
    private final Executor asyncExecutor;
    private final Random random = new Random();
    private static final Set<String> COMMON_PASSWORDS = new HashSet<>(Set.of(
            "123456", "password", "12345678", "qwerty", "123456789", "12345", "1234", "111111", "1234567",
            "sunshine", "qwerty123", "iloveyou", "princess", "admin", "welcome", "666666", "abc123",
            "football", "123123", "monkey", "letmein", "dragon", "11111111", "baseball", "adobe123",
            "ashley", "bailey", "passw0rd", "shadow", "master", "654321", "superman", "qazwsx",
            "michael", "login", "contraseña", "contrasena", "securelogin"
    ));

    public AuthManager(SecureLogin plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        // Wraps the Bukkit scheduler so every supplyAsync below runs its database and BCrypt work
        // off the server thread.
        this.asyncExecutor = runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
    }

    /**
     * A SQLException is logged and reported as false, so callers cannot tell an error from "not
     * registered".
     */
    public CompletableFuture<Boolean> isRegisteredAsync(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return databaseManager.isRegistered(uuid);
            } catch (SQLException e) {
                plugin.getLogger().warning("Error consultando registro: " + e.getMessage());
                return false;
            }
        }, asyncExecutor);
    }

    public CompletableFuture<AuthResult> registerAsync(Player player, String password) {
        UUID uuid = player.getUniqueId();
        String username = player.getName();
        // Name, IP and cost are read here, before the async hop, so the background task only uses
        // plain captured values.
        String ip = getIpAddress(player);
        int cost = plugin.getConfig().getInt("password-validation.bcrypt-cost", 12);

        return CompletableFuture.supplyAsync(() -> {
            AuthResult validation = validatePassword(password);
            if (validation != AuthResult.SUCCESS) {
                return validation;
            }
            // Password rules are checked first, so a bad password is reported even while a captcha
            // is still unsolved.
            if (requiresCaptcha(uuid) && !hasPassedCaptcha(uuid)) {
                return AuthResult.CAPTCHA_REQUIRED;
            }
            try {
                if (databaseManager.isRegistered(uuid)) {
                    return AuthResult.ALREADY_REGISTERED;
                }
                // The cost is BCrypt's log2 work factor, so the default 12 means 4096 rounds per
                // hash.
                String hash = BCrypt.hashpw(password, BCrypt.gensalt(cost));
                databaseManager.registerPlayer(uuid, username, hash, ip);
                return AuthResult.SUCCESS;
            } catch (SQLException e) {
                plugin.getLogger().warning("Error registrando jugador: " + e.getMessage());
                return AuthResult.ERROR;
            }
        }, asyncExecutor).thenApply(result -> {
            // Only a successful registration logs the player in and drops their failure count and
            // captcha.
            if (result == AuthResult.SUCCESS) {
                authenticated.add(uuid);
                loginAttempts.remove(uuid);
                pendingCaptcha.remove(uuid);
            }
            return result;
        });
    }

    public CompletableFuture<AuthResult> loginAsync(Player player, String password) {
        UUID uuid = player.getUniqueId();
        String username = player.getName();
        String ip = getIpAddress(player);
        long now = System.currentTimeMillis();
        boolean enabled = plugin.getConfig().getBoolean("login-attempts.enabled", true);

        // A blocked IP or active cooldown returns an already completed future, with no database
        // access or hashing.
        if (enabled) {
            if (isIpBlocked(ip, now)) {
                return CompletableFuture.completedFuture(AuthResult.IP_BLOCKED);
            }
            Long cooldownUntil = loginCooldownUntil.get(uuid);
            if (cooldownUntil != null && cooldownUntil > now) {
                return CompletableFuture.completedFuture(AuthResult.COOLDOWN_ACTIVE);
            }
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Optional<String> hash = databaseManager.getPasswordHash(uuid);
                // Unknown accounts are not counted as failed attempts.
                if (hash.isEmpty()) {
                    return AuthResult.NOT_REGISTERED;
                }
                if (!BCrypt.checkpw(password, hash.get())) {
                    if (enabled) {
                        registerFailedLogin(uuid, ip, username);
                    }
                    return AuthResult.INVALID_PASSWORD;
                }
                // Records the latest name and IP for the account on each successful login.
                databaseManager.updateIdentity(uuid, username, ip);
                return AuthResult.SUCCESS;
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en login: " + e.getMessage());
                return AuthResult.ERROR;
            }
        }, asyncExecutor).thenApply(result -> {
            if (result == AuthResult.SUCCESS) {
                authenticated.add(uuid);
                loginAttempts.remove(uuid);
                loginCooldownUntil.remove(uuid);
                // Clears the IP counter but not blockedIpsUntil; a blocked IP never gets here
                // because of the check above.
                ipFailedAttempts.remove(ip);
            }
            return result;
        });
    }

    /**
     * Needs the current password; a wrong one here is not counted toward cooldowns or IP blocks.
     */
    public CompletableFuture<AuthResult> unregisterAsync(Player player, String password) {
        UUID uuid = player.getUniqueId();

        return CompletableFuture.supplyAsync(() -> {
            try {
                Optional<String> hash = databaseManager.getPasswordHash(uuid);
                if (hash.isEmpty()) {
                    return AuthResult.NOT_REGISTERED;
                }
                if (!BCrypt.checkpw(password, hash.get())) {
                    return AuthResult.INVALID_PASSWORD;
                }
                databaseManager.unregisterPlayer(uuid);
                return AuthResult.SUCCESS;
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en unregister: " + e.getMessage());
                return AuthResult.ERROR;
            }
        }, asyncExecutor).thenApply(result -> {
            // Logs the player out and clears their per-UUID state, but leaves IP counters alone.
            if (result == AuthResult.SUCCESS) {
                authenticated.remove(uuid);
                loginAttempts.remove(uuid);
                loginCooldownUntil.remove(uuid);
                pendingCaptcha.remove(uuid);
            }
            return result;
        });
    }

    /**
     * New-password rules run before the database lookup, and a wrong old password is not counted
     * as a failed login; session state is unchanged either way.
     */
    public CompletableFuture<AuthResult> changePasswordAsync(Player player, String oldPassword, String newPassword) {
        UUID uuid = player.getUniqueId();
        int cost = plugin.getConfig().getInt("password-validation.bcrypt-cost", 12);

        return CompletableFuture.supplyAsync(() -> {
            AuthResult validation = validatePassword(newPassword);
            if (validation != AuthResult.SUCCESS) {
                return validation;
            }
            try {
                Optional<String> hash = databaseManager.getPasswordHash(uuid);
                if (hash.isEmpty()) {
                    return AuthResult.NOT_REGISTERED;
                }
                String currentHash = hash.get();
                if (!BCrypt.checkpw(oldPassword, currentHash)) {
                    return AuthResult.INVALID_OLD_PASSWORD;
                }
                String newHash = BCrypt.hashpw(newPassword, BCrypt.gensalt(cost));
                databaseManager.updatePassword(uuid, newHash);
                return AuthResult.SUCCESS;
            } catch (SQLException e) {
                plugin.getLogger().warning("Error cambiando contrasena: " + e.getMessage());
                return AuthResult.ERROR;
            }
        }, asyncExecutor);
    }

    public boolean isAuthenticated(UUID uuid) {
        return authenticated.contains(uuid);
    }

    /**
     * Checks in order: length minimum, length maximum, allowed characters, common-password list,
     * returning the first failure. With defaults, "abc12" gives PASSWORD_TOO_SHORT and "Password"
     * lowercases to "password" and gives PASSWORD_BLOCKED.
     */
    public AuthResult validatePassword(String password) {
        if (!plugin.getConfig().getBoolean("password-validation.enabled", true)) {
            return AuthResult.SUCCESS;
        }
        int min = plugin.getConfig().getInt("password-validation.password-min-length", 6);
        if (password.length() < min) {
            return AuthResult.PASSWORD_TOO_SHORT;
        }
        int max = plugin.getConfig().getInt("password-validation.password-max-length", 64);
        if (password.length() > max) {
            return AuthResult.PASSWORD_TOO_LONG;
        }
        if (!plugin.getConfig().getBoolean("password-validation.allow-special-characters", true)) {
            // The whole string must be ASCII letters or digits, so any space, symbol or accented
            // letter fails.
            if (!password.matches("^[a-zA-Z0-9]+$")) {
                return AuthResult.PASSWORD_INVALID_CHARS;
            }
        }
        if (plugin.getConfig().getBoolean("password-validation.block-common-passwords", true)
                && COMMON_PASSWORDS.contains(password.toLowerCase())) {
            return AuthResult.PASSWORD_BLOCKED;
        }
        return AuthResult.SUCCESS;
    }

    public boolean requiresCaptcha(UUID uuid) {
        return pendingCaptcha.containsKey(uuid);
    }

    /**
     * True when no captcha is pending or the pending one is verified, so only a pending,
     * unverified captcha blocks registration.
     */
    public boolean hasPassedCaptcha(UUID uuid) {
        CaptchaData data = pendingCaptcha.get(uuid);
        if (data != null && !data.verified) {
            return false;
        }
        return true;
    }

    /**
     * computeIfAbsent keeps an existing code, attempt count and expiry; the new expiry (now plus
     * 120000 ms by default) is only used when no entry exists.
     */
    public String ensureCaptcha(UUID uuid) {
        int lifetimeSeconds = plugin.getConfig().getInt("captcha.lifetime", 120);
        long expiresAt = System.currentTimeMillis() + lifetimeSeconds * 1000L;
        return pendingCaptcha.computeIfAbsent(uuid, ignored ->
                new CaptchaData(generateCaptcha(), 0, false, expiresAt)).code;
    }

    /**
     * Comparison is case-insensitive on the trimmed input. With max-attempts 3, the third wrong
     * answer removes the entry and returns FAILED_LIMIT, after which calls return NOT_REQUIRED
     * until ensureCaptcha issues a new code.
     */
    public CaptchaAttemptResult validateCaptcha(UUID uuid, String attempt) {
        CaptchaData data = pendingCaptcha.get(uuid);
        if (data == null) {
            return CaptchaAttemptResult.NOT_REQUIRED;
        }
        if (data.code.equalsIgnoreCase(attempt.trim())) {
            data.verified = true;
            return CaptchaAttemptResult.SUCCESS;
        }
        data.attempts++;
        int maxAttempts = plugin.getConfig().getInt("captcha.max-attempts", 3);
        if (data.attempts >= maxAttempts) {
            pendingCaptcha.remove(uuid);
            return CaptchaAttemptResult.FAILED_LIMIT;
        }
        return CaptchaAttemptResult.FAILED_RETRY;
    }

    /**
     * Configured maximum minus attempts used, floored at zero; for example 3 - 1 = 2.
     */
    public int getCaptchaRemainingAttempts(UUID uuid) {
        CaptchaData data = pendingCaptcha.get(uuid);
        if (data == null) {
            return 0;
        }
        int maxAttempts = plugin.getConfig().getInt("captcha.max-attempts", 3);
        return Math.max(0, maxAttempts - data.attempts);
    }

    /**
     * Integer division truncates, so 59999 ms left reports 59 seconds, and a past deadline reports
     * 0.
     */
    public long getCooldownSecondsLeft(UUID uuid) {
        Long until = loginCooldownUntil.get(uuid);
        if (until == null) {
            return 0L;
        }
        return Math.max(0L, (until - System.currentTimeMillis()) / 1000L);
    }

    /**
     * Truncates to whole minutes, so a block with 59 seconds left still in force reports 0.
     */
    public long getBlockedIpMinutesLeft(String ip) {
        Long until = blockedIpsUntil.get(ip);
        if (until == null) {
            return 0L;
        }
        return Math.max(0L, (until - System.currentTimeMillis()) / 60000L);
    }

    /**
     * Touches only the authenticated set, not counters, cooldowns or captchas.
     */
    public void setAuthenticated(UUID uuid, boolean value) {
        if (value) {
            authenticated.add(uuid);
        } else {
            authenticated.remove(uuid);
        }
    }

    /**
     * Same session effect as a successful login plus dropping any captcha, without checking the
     * database or clearing the IP counter.
     */
    public void forceLogin(UUID uuid) {
        authenticated.add(uuid);
        loginAttempts.remove(uuid);
        loginCooldownUntil.remove(uuid);
        pendingCaptcha.remove(uuid);
    }

    /**
     * Wipes every in-memory map, so all players must authenticate again and all limits restart.
     */
    public void clearAuthenticated() {
        authenticated.clear();
        loginAttempts.clear();
        loginCooldownUntil.clear();
        ipFailedAttempts.clear();
        blockedIpsUntil.clear();
        pendingCaptcha.clear();
    }

    /**
     * IP counters are pruned first because the check needs blockedIpsUntil, which the next step
     * empties of expired entries; reversed, expired blocks would leave their counters behind. IPs
     * that were never blocked keep their counters.
     */
    public void cleanupExpired() {
        long now = System.currentTimeMillis();
        ipFailedAttempts.entrySet().removeIf(entry -> {
            Long until = blockedIpsUntil.get(entry.getKey());
            if (until != null && until <= now) {
                return true;
            }
            return false;
        });
        blockedIpsUntil.entrySet().removeIf(e -> e.getValue() <= now);
        loginCooldownUntil.entrySet().removeIf(e -> e.getValue() <= now);
        pendingCaptcha.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
    }

    /**
     * Bukkit counts 20 ticks per second, so the default 5 minutes is 6000 ticks for both the first
     * delay and the period. Each call schedules another timer.
     */
    public void startCleanupTask() {
        int minutes = plugin.getConfig().getInt("settings.cleanup-interval", 5);
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                this::cleanupExpired,
                20L * 60 * minutes,
                20L * 60 * minutes);
    }

    /**
     * Every join starts unauthenticated. Unregistered players get a captcha with the configured
     * probability: nextDouble is in [0, 1), so 0.5 is a coin flip, 0 never and 1 always.
     * Registered players lose any pending captcha; an unregistered player with captchas disabled
     * keeps whatever entry exists.
     */
    public void prepareJoinState(Player player, boolean registered) {
        UUID uuid = player.getUniqueId();
        setAuthenticated(uuid, false);
        if (!registered && plugin.getConfig().getBoolean("captcha.enabled", true)) {
            double chance = plugin.getConfig().getDouble("captcha.chance", 0.5);
            if (random.nextDouble() < chance) {
                ensureCaptcha(uuid);
            }
        } else if (registered) {
            pendingCaptcha.remove(uuid);
        }
    }

    /**
     * With defaults, the third failure for a UUID sets a 60 second cooldown and the fifth failure
     * from one IP, across any accounts, blocks it for 15 minutes.
     */
    private void registerFailedLogin(UUID uuid, String ip, String username) {
        if (!plugin.getConfig().getBoolean("login-attempts.enabled", true)) {
            return;
        }
        int userAttempts = loginAttempts.merge(uuid, 1, Integer::sum);
        int ipAttempts = ipFailedAttempts.merge(ip, 1, Integer::sum);
        int cooldownAfter = plugin.getConfig().getInt("login-attempts.cooldown-after-fails", 3);
        int cooldownSeconds = plugin.getConfig().getInt("login-attempts.cooldown-seconds", 60);
        int blockAfter = plugin.getConfig().getInt("login-attempts.block-ip-after-fails", 5);
        int blockMinutes = plugin.getConfig().getInt("login-attempts.block-duration-minutes", 15);
        long now = System.currentTimeMillis();
        // The test is >= rather than ==, so each failure past the threshold restarts the cooldown
        // from now.
        if (userAttempts >= cooldownAfter) {
            loginCooldownUntil.put(uuid, now + cooldownSeconds * 1000L);
        }
        if (ipAttempts >= blockAfter) {
            blockedIpsUntil.put(ip, now + blockMinutes * 60000L);
        }
        plugin.securityLog("Intento fallido: user=" + username + ", ip=" + ip + ", userFails=" + userAttempts
                + ", ipFails=" + ipAttempts);
    }

    /**
     * Expired blocks are removed lazily here with their counter, so the IP's next failures count
     * from zero.
     */
    private boolean isIpBlocked(String ip, long now) {
        Long until = blockedIpsUntil.get(ip);
        if (until == null) {
            return false;
        }
        if (until <= now) {
            blockedIpsUntil.remove(ip);
            ipFailedAttempts.remove(ip);
            return false;
        }
        return true;
    }

    /**
     * Length is raised to at least 4. The default set leaves out I, O, 0 and 1; an empty
     * configured set makes nextInt throw.
     */
    private String generateCaptcha() {
        int length = Math.max(4, plugin.getConfig().getInt("captcha.length", 4));
        String allowed = plugin.getConfig().getString("captcha.allowed-characters", "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(allowed.charAt(random.nextInt(allowed.length())));
        }
        return builder.toString();
    }

    /**
     * Players without a resolvable address all share the "unknown" key for IP counting and
     * blocking.
     */
    private String getIpAddress(Player player) {
        InetSocketAddress address = player.getAddress();
        return address != null && address.getAddress() != null ? address.getAddress().getHostAddress() : "unknown";
    }

    /**
     * Code and expiry are fixed at creation; attempts and verified are changed in place by
     * validateCaptcha.
     */
    private static final class CaptchaData {
        private final String code;
        private int attempts;
        private boolean verified;
        private final long expiresAt;

        private CaptchaData(String code, int attempts, boolean verified, long expiresAt) {
            this.code = code;
            this.attempts = attempts;
            this.verified = verified;
            this.expiresAt = expiresAt;
        }
    }
}
