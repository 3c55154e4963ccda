/*
 * Handles the admin command: it checks the securelogin.admin permission, then dispatches on the
 * first argument, ignoring case, to one handler per subcommand, and it offers tab completion for
 * subcommand names and online player names. Most handlers that touch the database run their
 * queries or bcrypt hashing in a CompletableFuture driven by a Bukkit async task. That stage
 * reduces the outcome to a result code, value or count, then hops back to the main thread with
 * runTask to map it to a message key. reload, setspawn, forcelogin and the summary form of info do
 * their work directly on the calling thread. Every handler shares the three collaborators passed
 * to the constructor, which are never reassigned.
 */
package com.renbevel.securelogin.commands;

import com.renbevel.securelogin.SecureLogin;
import com.renbevel.securelogin.auth.AuthManager;
import com.renbevel.securelogin.database.DatabaseManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.mindrot.jbcrypt.BCrypt;

public final class AdminCommands implements CommandExecutor, TabCompleter {

    private final SecureLogin plugin;
    private final AuthManager authManager;
    private final DatabaseManager databaseManager;

    /**
     * Only onTabComplete reads this list. The switch in onCommand names its cases separately, so a
     * new subcommand must be added in both places, and also to the second-argument check in
     * onTabComplete if it takes a player name.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "reload", "unregister", "setspawn", "info",
            "register", "changepassword", "forcelogin",
            "accounts", "purge", "lastlogin", "getip", "converter"
    );

    public AdminCommands(SecureLogin plugin, AuthManager authManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.databaseManager = databaseManager;
    }

    /**
     * Every branch returns true, including usage and permission failures, so Bukkit never falls
     * back to printing the command's own usage line.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before the argument check, so a sender without the permission
        // gets no-permission even when they give no arguments.
        if (!sender.hasPermission("securelogin.admin")) {
            plugin.sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            plugin.sendMessage(sender, "usage-admin");
            return true;
        }

        // The subcommand is lowercased, so "Reload" and "RELOAD" both match. Any unknown word
        // reaches the default branch and gets the same usage message as an empty call.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reloadPluginConfig();
                plugin.sendMessage(sender, "admin-reload");
                return true;
            }
            case "unregister" -> {
                handleUnregister(sender, args);
                return true;
            }
            case "setspawn" -> {
                handleSetSpawn(sender);
                return true;
            }
            case "info" -> {
                handleInfo(sender, args);
                return true;
            }
            case "register" -> {
                handleRegister(sender, args);
                return true;
            }
            case "changepassword" -> {
                handleChangePassword(sender, args);
                return true;
            }
            case "forcelogin" -> {
                handleForceLogin(sender, args);
                return true;
            }
            case "accounts" -> {
                handleAccounts(sender, args);
                return true;
            }
            case "purge" -> {
                handlePurge(sender, args);
                return true;
            }
            case "lastlogin" -> {
                handleLastLogin(sender, args);
                return true;
            }
            case "getip" -> {
                handleGetIp(sender, args);
                return true;
            }
            case "converter" -> {
                handleConverter(sender, args);
                return true;
            }
            default -> {
                plugin.sendMessage(sender, "usage-admin");
                return true;
            }
        }
    }

    private void handleRegister(CommandSender sender, String[] args) {
        // args[0] is the subcommand itself, so three arguments are needed to have both a player
        // name and a password.
        if (args.length < 3) {
            plugin.sendMessage(sender, "admin-register-usage");
            return;
        }

        String targetName = args[1];
        String password = args[2];

        // The lookup and hashing run on a Bukkit async task. The result is then passed back to the
        // main thread with runTask, and only that second stage sends messages. The async stage
        // returns a string code that the main-thread stage turns into a message key.
        // The live Player and its IP are read here, on the main thread, before the async stage.
        Player target = Bukkit.getPlayerExact(targetName);
        // When the target is not online, target is null and ip falls back to "unknown". The async
        // stage then returns player-not-found before ip is ever stored.
        String ip = target != null && target.getAddress() != null && target.getAddress().getAddress() != null
                ? target.getAddress().getAddress().getHostAddress() : "unknown";
        // The executor lambda sends the supplier to Bukkit's async scheduler instead of the common
        // ForkJoinPool. Every other handler in this class uses the same pattern.
        CompletableFuture.supplyAsync(() -> {
            try {
                // The name lookup runs before the online check. A name that already has an account
                // therefore yields already-registered even when that player is offline.
                Optional<UUID> optionalUuid = databaseManager.findUuidByName(targetName);
                if (optionalUuid.isPresent()) {
                    return "already-registered";
                }

                if (target == null || !target.isOnline()) {
                    return "player-not-found";
                }

                AuthManager.AuthResult validation = authManager.validatePassword(password);
                if (validation != AuthManager.AuthResult.SUCCESS) {
                    // The enum constant's name becomes the result code. The main-thread stage has
                    // no branch for these names, so any validation failure is reported as
                    // blocked-action.
                    return validation.name();
                }

                // The cost is reread from config on each call and defaults to 12. bcrypt treats it
                // as a base-2 logarithm, so 12 means 2^12 = 4096 rounds.
                int bcryptCost = plugin.getConfig().getInt("password-validation.bcrypt-cost", 12);
                String hash = BCrypt.hashpw(password, BCrypt.gensalt(bcryptCost));
                // The account is stored under the live player's UUID but with the name exactly as
                // the admin typed it.
                databaseManager.registerPlayer(target.getUniqueId(), targetName, hash, ip);
                return "success";
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en register admin: " + e.getMessage());
                return "error";
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
        .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Only three codes have their own messages. Validation enum names and "error" both
            // fall through to blocked-action.
            if ("success".equals(result)) {
                plugin.sendMessage(sender, "register-success-admin", Map.of("player", targetName));
            } else if ("already-registered".equals(result)) {
                plugin.sendMessage(sender, "already-registered");
            } else if ("player-not-found".equals(result)) {
                plugin.sendMessage(sender, "admin-register-offline", Map.of("player", targetName));
            } else {
                plugin.sendMessage(sender, "blocked-action");
            }
        }));
    }

    /**
     * Unlike register, this needs an existing account rather than an online player. The UUID comes
     * from the database lookup by name, so offline players can be changed.
     */
    private void handleChangePassword(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.sendMessage(sender, "admin-changepassword-usage");
            return;
        }

        String targetName = args[1];
        String newPassword = args[2];

        CompletableFuture.supplyAsync(() -> {
            try {
                Optional<UUID> optionalUuid = databaseManager.findUuidByName(targetName);
                if (optionalUuid.isEmpty()) {
                    return "not-registered";
                }

                AuthManager.AuthResult validation = authManager.validatePassword(newPassword);
                if (validation != AuthManager.AuthResult.SUCCESS) {
                    return validation.name();
                }

                int bcryptCost = plugin.getConfig().getInt("password-validation.bcrypt-cost", 12);
                String hash = BCrypt.hashpw(newPassword, BCrypt.gensalt(bcryptCost));
                // The new hash replaces the stored one for the UUID found above. The lookup and
                // the update are separate calls.
                databaseManager.updatePassword(optionalUuid.get(), hash);
                return "success";
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en changepassword admin: " + e.getMessage());
                return "error";
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
        .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
            if ("success".equals(result)) {
                plugin.sendMessage(sender, "changepassword-admin-success", Map.of("player", targetName));
            } else if ("not-registered".equals(result)) {
                plugin.sendMessage(sender, "not-registered");
            } else {
                plugin.sendMessage(sender, "blocked-action");
            }
        }));
    }

    /**
     * Runs entirely on the calling thread. The target must be online because a live Player is
     * needed for the effect, the sound and the reveal.
     */
    private void handleForceLogin(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendMessage(sender, "admin-forcelogin-usage");
            return;
        }

        String targetName = args[1];
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            plugin.sendMessage(sender, "player-not-found", Map.of("player", targetName));
            return;
        }

        // The UUID is marked authenticated first. Then the blindness effect is cleared, the
        // level-up sound plays, and the auth listener is asked to reveal the player. The
        // confirmation to the sender comes last.
        authManager.forceLogin(target.getUniqueId());
        target.removePotionEffect(PotionEffectType.BLINDNESS);
        plugin.playSound(target, Sound.ENTITY_PLAYER_LEVELUP);
        plugin.getAuthListener().revealPlayer(target);
        plugin.sendMessage(sender, "admin-forcelogin-success", Map.of("player", targetName));
    }

    private void handleInfo(CommandSender sender, String[] args) {
        // With a name argument, info shows one player's record asynchronously. Without one, it
        // prints a server-wide summary.
        if (args.length >= 2) {
            handleInfoPlayer(sender, args[1]);
            return;
        }

        plugin.sendMessage(sender, "admin-info-header");
        try {
            // The summary path queries the database directly on the calling thread. A SQLException
            // is shown to the sender with its own message text.
            int registered = databaseManager.getRegisteredPlayersCount();
            int online = Bukkit.getOnlinePlayers().size();
            // Counts only players who are online now and whose UUID AuthManager reports as
            // authenticated. Offline authenticated entries are not included.
            long authenticated = Bukkit.getOnlinePlayers().stream()
                    .filter(p -> authManager.isAuthenticated(p.getUniqueId()))
                    .count();
            String dbType = databaseManager.getDatabaseType().toString();

            plugin.sendMessage(sender, "admin-info-players", Map.of("registered", String.valueOf(registered)));
            plugin.sendMessage(sender, "admin-info-online", Map.of("online", String.valueOf(online)));
            plugin.sendMessage(sender, "admin-info-authenticated", Map.of("authenticated", String.valueOf(authenticated)));
            plugin.sendMessage(sender, "admin-info-database", Map.of("type", dbType));
        } catch (SQLException e) {
            plugin.sendMessage(sender, "database-error", Map.of("error", e.getMessage()));
        }
    }

    private void handleInfoPlayer(CommandSender sender, String targetName) {
        CompletableFuture.supplyAsync(() -> {
            try {
                Optional<UUID> optionalUuid = databaseManager.findUuidByName(targetName);
                if (optionalUuid.isEmpty()) {
                    return "not-found";
                }
                Optional<DatabaseManager.PlayerInfo> info = databaseManager.getPlayerInfo(optionalUuid.get());
                // Casting the Optional to Optional<Object> lets the supplier return either a
                // PlayerInfo or a String code. The main-thread stage tells the two apart with
                // instanceof.
                return info.<Object>map(i -> i).orElse("not-found");
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en info player: " + e.getMessage());
                return "error";
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
        .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (result instanceof DatabaseManager.PlayerInfo info) {
                // createdAt and lastLogin are read as epoch milliseconds by new Date(long). A
                // lastLogin of 0 or less is shown as the literal replacement text instead of a
                // date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                plugin.sendMessage(sender, "admin-info-player-header", Map.of("player", info.name()));
                plugin.sendMessage(sender, "admin-info-player-uuid", Map.of("uuid", info.uuid().toString()));
                // A null lastIp is replaced by a literal string, because Map.of rejects null
                // values and would throw.
                plugin.sendMessage(sender, "admin-info-player-ip", Map.of("ip", info.lastIp() != null ? info.lastIp() : "&cDesconocida"));
                plugin.sendMessage(sender, "admin-info-player-registered", Map.of("date", sdf.format(new Date(info.createdAt()))));
                plugin.sendMessage(sender, "admin-info-player-lastlogin", Map.of("date", info.lastLogin() > 0 ? sdf.format(new Date(info.lastLogin())) : "&cNunca"));
            } else if ("not-found".equals(result)) {
                plugin.sendMessage(sender, "player-not-found", Map.of("player", targetName));
            } else {
                plugin.sendMessage(sender, "database-error", Map.of("error", "Error interno"));
            }
        }));
    }

    private void handleAccounts(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendMessage(sender, "admin-accounts-usage");
            return;
        }

        String targetName = args[1];
        CompletableFuture.supplyAsync(() -> {
            try {
                Optional<UUID> optionalUuid = databaseManager.findUuidByName(targetName);
                // Every failure case returns an empty list: unknown name, missing info, no
                // recorded IP, and SQLException. The main-thread stage then reports all of them as
                // admin-accounts-none, so a database error looks the same as no matches.
                if (optionalUuid.isEmpty()) return new ArrayList<DatabaseManager.PlayerInfo>();
                Optional<DatabaseManager.PlayerInfo> info = databaseManager.getPlayerInfo(optionalUuid.get());
                if (info.isEmpty() || info.get().lastIp() == null) return new ArrayList<DatabaseManager.PlayerInfo>();
                // The search key is the target's last recorded IP. The returned list is shown as
                // is.
                return databaseManager.findAccountsByIp(info.get().lastIp());
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en accounts: " + e.getMessage());
                return new ArrayList<DatabaseManager.PlayerInfo>();
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
        .thenAccept(accounts -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (accounts.isEmpty()) {
                plugin.sendMessage(sender, "admin-accounts-none", Map.of("player", targetName));
                return;
            }
            // The count placeholder is the size of the list returned by findAccountsByIp.
            plugin.sendMessage(sender, "admin-accounts-header", Map.of("player", targetName, "count", String.valueOf(accounts.size())));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (DatabaseManager.PlayerInfo acc : accounts) {
                plugin.sendMessage(sender, "admin-accounts-entry", Map.of("player", acc.name(), "lastlogin", acc.lastLogin() > 0 ? sdf.format(new Date(acc.lastLogin())) : "&cNunca"));
            }
        }));
    }

    private void handlePurge(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendMessage(sender, "admin-purge-usage");
            return;
        }

        // days must parse as an integer of at least 1. For example, "0", "-5" and "abc" all
        // produce the usage message, and nothing is purged.
        int days;
        try {
            days = Integer.parseInt(args[1]);
            if (days < 1) {
                plugin.sendMessage(sender, "admin-purge-usage");
                return;
            }
        } catch (NumberFormatException e) {
            plugin.sendMessage(sender, "admin-purge-usage");
            return;
        }

        // The long literals keep the product from overflowing int. For example, 30 days is
        // 30 × 86,400,000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647).
        // Accounts whose last activity is before this cutoff count as old.
        long cutoff = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);

        CompletableFuture.supplyAsync(() -> {
            try {
                // The purge is skipped when nothing is older than the cutoff. Otherwise the
                // reported count is whatever purgeOldAccounts returns.
                int count = databaseManager.countOldAccounts(cutoff);
                if (count == 0) return 0;
                return databaseManager.purgeOldAccounts(cutoff);
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en purge: " + e.getMessage());
                // -1 marks a SQLException and can never be confused with a real count, which is
                // zero or more. The main-thread stage checks it first.
                return -1;
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
        .thenAccept(count -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (count < 0) {
                plugin.sendMessage(sender, "database-error", Map.of("error", "Error al purgar cuentas"));
            } else if (count == 0) {
                plugin.sendMessage(sender, "admin-purge-none", Map.of("days", String.valueOf(days)));
            } else {
                plugin.sendMessage(sender, "admin-purge-summary", Map.of("count", String.valueOf(count), "days", String.valueOf(days)));
            }
        }));
    }

    /**
     * Three forms: with a name it shows that player's last login; with no name from a player it
     * shows the sender's own; with no name from the console it prints usage.
     */
    private void handleLastLogin(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            String targetName = args[1];
            CompletableFuture.supplyAsync(() -> {
                try {
                    Optional<UUID> optionalUuid = databaseManager.findUuidByName(targetName);
                    if (optionalUuid.isEmpty()) return "not-found";
                    Optional<DatabaseManager.PlayerInfo> info = databaseManager.getPlayerInfo(optionalUuid.get());
                    return info.<Object>map(i -> i).orElse("not-found");
                } catch (SQLException e) {
                    plugin.getLogger().warning("Error en lastlogin: " + e.getMessage());
                    return "error";
                }
            }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
            .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (result instanceof DatabaseManager.PlayerInfo info) {
                    String date = info.lastLogin() > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(info.lastLogin())) : "&cNunca";
                    plugin.sendMessage(sender, "admin-lastlogin", Map.of("player", info.name(), "date", date));
                } else if ("not-found".equals(result)) {
                    plugin.sendMessage(sender, "player-not-found", Map.of("player", targetName));
                } else {
                    plugin.sendMessage(sender, "database-error", Map.of("error", "Error interno"));
                }
            }));
        } else if (sender instanceof Player player) {
            // The UUID is read on the main thread before the async stage. That stage then looks
            // the account up by UUID directly, with no name lookup.
            UUID uuid = player.getUniqueId();
            CompletableFuture.supplyAsync(() -> {
                try {
                    Optional<DatabaseManager.PlayerInfo> info = databaseManager.getPlayerInfo(uuid);
                    return info.<Object>map(i -> i).orElse("not-found");
                } catch (SQLException e) {
                    plugin.getLogger().warning("Error en lastlogin: " + e.getMessage());
                    return "error";
                }
            }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
            .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (result instanceof DatabaseManager.PlayerInfo info) {
                    String date = info.lastLogin() > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(info.lastLogin())) : "&cNunca";
                    plugin.sendMessage(sender, "admin-lastlogin-self", Map.of("date", date));
                } else if ("not-found".equals(result)) {
                    plugin.sendMessage(sender, "not-registered");
                } else {
                    plugin.sendMessage(sender, "database-error", Map.of("error", "Error interno"));
                }
            }));
        } else {
            plugin.sendMessage(sender, "admin-lastlogin-usage");
        }
    }

    /**
     * The result is always a String. The sentinels "not-found", "error" and "unknown" are checked
     * before anything else is treated as an IP. A stored value equal to one of them would be shown
     * as that case.
     */
    private void handleGetIp(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendMessage(sender, "admin-getip-usage");
            return;
        }

        String targetName = args[1];
        CompletableFuture.supplyAsync(() -> {
            try {
                Optional<UUID> optionalUuid = databaseManager.findUuidByName(targetName);
                if (optionalUuid.isEmpty()) return "not-found";
                Optional<String> ip = databaseManager.getLastIp(optionalUuid.get());
                // A registered player with no stored IP becomes "unknown", which is reported with
                // admin-getip-unknown rather than as an error.
                return ip.orElse("unknown");
            } catch (SQLException e) {
                plugin.getLogger().warning("Error en getip: " + e.getMessage());
                return "error";
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
        .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
            if ("not-found".equals(result)) {
                plugin.sendMessage(sender, "player-not-found", Map.of("player", targetName));
            } else if ("error".equals(result)) {
                plugin.sendMessage(sender, "database-error", Map.of("error", "Error interno"));
            } else if ("unknown".equals(result)) {
                plugin.sendMessage(sender, "admin-getip-unknown", Map.of("player", targetName));
            } else {
                plugin.sendMessage(sender, "admin-getip", Map.of("player", targetName, "ip", result));
            }
        }));
    }

    private void handleConverter(CommandSender sender, String[] args) {
        // The second argument is compared without regard to case. The start message is sent before
        // the async conversion begins, so the sender sees it at once.
        if (args.length >= 2 && args[1].equalsIgnoreCase("authme")) {
            plugin.sendMessage(sender, "admin-converter-start");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return databaseManager.convertFromAuthMe();
                } catch (SQLException e) {
                    plugin.getLogger().warning("Error en converter: " + e.getMessage());
                    // -2 is assigned here for a SQLException. The main-thread stage gives -1,
                    // which can only come from convertFromAuthMe, its own message. Any other value
                    // is shown as the number of converted accounts.
                    return -2;
                }
            }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
            .thenAccept(count -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (count == -1) {
                    plugin.sendMessage(sender, "admin-converter-notable");
                } else if (count == -2) {
                    plugin.sendMessage(sender, "database-error", Map.of("error", "Error en la conversión"));
                } else {
                    plugin.sendMessage(sender, "admin-converter-complete", Map.of("count", String.valueOf(count)));
                }
            }));
            return;
        }
        plugin.sendMessage(sender, "admin-converter-usage");
    }

    /**
     * The async stage returns false in three cases: unknown name, unregisterPlayer returning
     * false, and SQLException. All three give the same admin-unregister-fail message.
     */
    private void handleUnregister(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendMessage(sender, "admin-unregister-usage");
            return;
        }

        String targetName = args[1];
        CompletableFuture.supplyAsync(() -> {
            try {
                Optional<UUID> optionalUuid = databaseManager.findUuidByName(targetName);
                if (optionalUuid.isEmpty()) {
                    return false;
                }
                UUID uuid = optionalUuid.get();
                boolean removed = databaseManager.unregisterPlayer(uuid);
                if (removed) {
                    // The authenticated flag is cleared only when a row was actually removed, so a
                    // failed delete leaves the player's session state as it was.
                    authManager.setAuthenticated(uuid, false);
                }
                return removed;
            } catch (SQLException exception) {
                plugin.getLogger().warning("Error en unregister: " + exception.getMessage());
                return false;
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable))
        .thenAccept(removed -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (removed) {
                plugin.sendMessage(sender, "admin-unregister-success", Map.of("player", targetName));
            } else {
                plugin.sendMessage(sender, "admin-unregister-fail", Map.of("player", targetName));
            }
        }));
    }

    /**
     * Only a player has a location, so the console is refused. The position, facing and world name
     * go under spawn.* keys, and spawn.enabled is turned on at the same time.
     */
    private void handleSetSpawn(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.sendMessage(sender, "only-player");
            return;
        }

        Location location = player.getLocation();
        plugin.getConfig().set("spawn.enabled", true);
        // A location with no world is stored under the name "world" so the key is never left
        // unset.
        plugin.getConfig().set("spawn.world", location.getWorld() == null ? "world" : location.getWorld().getName());
        plugin.getConfig().set("spawn.x", location.getX());
        plugin.getConfig().set("spawn.y", location.getY());
        plugin.getConfig().set("spawn.z", location.getZ());
        plugin.getConfig().set("spawn.yaw", location.getYaw());
        plugin.getConfig().set("spawn.pitch", location.getPitch());
        // set only changes the in-memory configuration. saveConfig writes it to the plugin's
        // config file, so the spawn survives a restart.
        plugin.saveConfig();
        plugin.sendMessage(sender, "admin-setspawn-success");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // The first argument is lowercased and prefix-matched against the list. For example, "pu"
        // gives [purge], and an empty argument matches all twelve subcommands.
        if (args.length == 1) {
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
            return completions;
        }
        // Online player names are offered as the second argument only for these seven subcommands.
        // Any other subcommand gets an empty list at this position.
        if (args.length == 2 && (args[0].equalsIgnoreCase("unregister") || args[0].equalsIgnoreCase("register") || args[0].equalsIgnoreCase("changepassword") || args[0].equalsIgnoreCase("forcelogin") || args[0].equalsIgnoreCase("accounts") || args[0].equalsIgnoreCase("lastlogin") || args[0].equalsIgnoreCase("getip"))) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
            return completions;
        }
        // An empty list is returned rather than null. In Bukkit a null result would fall back to
        // the default player-name completion.
        return completions;
    }
}
