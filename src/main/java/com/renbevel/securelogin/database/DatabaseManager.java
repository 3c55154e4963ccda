/*
 * Keeps one account row per UUID in the securelogin_accounts table and offers lookups, updates,
 * counts and purges over it, plus an import from an AuthMe table. The constructor fixes the
 * backend from config. initialize must run before any other call, because it sets the data source
 * and creates the table, and close releases a MySQL pool. Every public method goes through query
 * or update, which borrow a connection, bind values through prepare and close everything before
 * returning.
 */
package com.renbevel.securelogin.database;

import com.renbevel.securelogin.SecureLogin;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.sqlite.SQLiteDataSource;

/**
 * Stores accounts in SQLite (one file in the data folder) or MySQL (a HikariCP pool). Each call
 * takes its own connection and closes it, since calls come from several async threads at once.
 */
public final class DatabaseManager {

    public enum DatabaseType {
        SQLITE,
        MYSQL
    }

    /** createdAt and lastLogin are epoch milliseconds; a lastLogin of 0 means never. */
    public record PlayerInfo(UUID uuid, String name, String lastIp, long createdAt, long lastLogin) {
    }

    private static final String COLUMNS = "uuid, name, last_ip, created_at, last_login";

    private final SecureLogin plugin;
    private final DatabaseType databaseType;
    private DataSource dataSource;

    public DatabaseManager(SecureLogin plugin) {
        this.plugin = plugin;
        // Upper-casing lets "mysql" in the config match MYSQL. An unknown name such as POSTGRES
        // makes valueOf throw IllegalArgumentException, so construction fails before any
        // connection is tried.
        this.databaseType = DatabaseType.valueOf(
                plugin.getConfig().getString("database.type", "SQLITE").toUpperCase(Locale.ROOT));
    }

    public void initialize() throws SQLException {
        if (databaseType == DatabaseType.SQLITE) {
            // The folder may not exist yet on first start, and SQLite cannot create its file
            // inside a missing directory.
            plugin.getDataFolder().mkdirs();
            dataSource = sqlite(new File(plugin.getDataFolder(), "database.db"));
        } else {
            HikariConfig config = new HikariConfig();
            // Named so that the driver inside the plugin jar is loaded.
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl("jdbc:mysql://" + plugin.getConfig().getString("database.mysql.host") + ":"
                    + plugin.getConfig().getInt("database.mysql.port", 3306) + "/"
                    + plugin.getConfig().getString("database.mysql.database"));
            config.setUsername(plugin.getConfig().getString("database.mysql.username"));
            // A missing password becomes an empty string rather than null.
            config.setPassword(plugin.getConfig().getString("database.mysql.password", ""));
            try {
                dataSource = new HikariDataSource(config);
            } catch (HikariPool.PoolInitializationException exception) {
                // Wrapping the pool's startup failure, for example a rejected password, lets
                // callers handle every database problem as one SQLException.
                throw new SQLException(exception.getMessage(), exception);
            }
        }
        // 36 characters fit a UUID's text form and 45 fit the longest textual IPv6 address. IF NOT
        // EXISTS lets this run on every start without touching existing rows.
        update("CREATE TABLE IF NOT EXISTS securelogin_accounts (uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                + "name VARCHAR(64) NOT NULL, password VARCHAR(255) NOT NULL, last_ip VARCHAR(45), "
                + "created_at BIGINT NOT NULL, last_login BIGINT NOT NULL)");
    }

    public void close() {
        // Only the MySQL pool holds open connections; with SQLite, each connection was already
        // closed by query or update.
        if (dataSource instanceof HikariDataSource pool) {
            pool.close();
        }
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public boolean isRegistered(UUID uuid) throws SQLException {
        // ResultSet::next is true exactly when a row exists, so no column is read.
        return query("SELECT 1 FROM securelogin_accounts WHERE uuid = ?", ResultSet::next, uuid.toString());
    }

    /** A new account is created now and has never logged in. */
    public void registerPlayer(UUID uuid, String name, String passwordHash, String ip) throws SQLException {
        // A last_login of 0 marks the account as never logged in, which also lets the purge judge
        // it by creation time alone.
        insert(uuid, name, passwordHash, ip, System.currentTimeMillis(), 0L);
    }

    public Optional<String> getPasswordHash(UUID uuid) throws SQLException {
        return query("SELECT password FROM securelogin_accounts WHERE uuid = ?",
                result -> result.next() ? Optional.of(result.getString(1)) : Optional.empty(), uuid.toString());
    }

    /** After a good login: the current name and IP, and the login time. */
    public void updateIdentity(UUID uuid, String name, String ip) throws SQLException {
        update("UPDATE securelogin_accounts SET name = ?, last_ip = ?, last_login = ? WHERE uuid = ?",
                name, ip, System.currentTimeMillis(), uuid.toString());
    }

    public void updatePassword(UUID uuid, String passwordHash) throws SQLException {
        update("UPDATE securelogin_accounts SET password = ? WHERE uuid = ?", passwordHash, uuid.toString());
    }

    public boolean unregisterPlayer(UUID uuid) throws SQLException {
        // Returns false when no row had that UUID.
        return update("DELETE FROM securelogin_accounts WHERE uuid = ?", uuid.toString()) > 0;
    }

    public Optional<UUID> findUuidByName(String name) throws SQLException {
        // The match ignores case on both sides, so "alice" finds "Alice". If several rows share a
        // name, the first row the database returns wins.
        return query("SELECT uuid FROM securelogin_accounts WHERE LOWER(name) = LOWER(?)",
                result -> result.next() ? Optional.of(UUID.fromString(result.getString(1))) : Optional.empty(), name);
    }

    public Optional<PlayerInfo> getPlayerInfo(UUID uuid) throws SQLException {
        return query("SELECT " + COLUMNS + " FROM securelogin_accounts WHERE uuid = ?",
                result -> result.next() ? Optional.of(toInfo(result)) : Optional.empty(), uuid.toString());
    }

    public Optional<String> getLastIp(UUID uuid) throws SQLException {
        // The result is empty both when there is no account and when the account has no stored IP,
        // since Optional.map turns a null result into empty.
        return getPlayerInfo(uuid).map(PlayerInfo::lastIp);
    }

    public List<PlayerInfo> findAccountsByIp(String ip) throws SQLException {
        // A null ip matches nothing, because SQL equality with NULL is never true. The list is
        // empty, not null, when no row matches.
        return query("SELECT " + COLUMNS + " FROM securelogin_accounts WHERE last_ip = ? ORDER BY name", result -> {
            List<PlayerInfo> accounts = new ArrayList<>();
            while (result.next()) {
                accounts.add(toInfo(result));
            }
            return accounts;
        }, ip);
    }

    public int getRegisteredPlayersCount() throws SQLException {
        // firstInt suits COUNT(*), which always returns exactly one row.
        return query("SELECT COUNT(*) FROM securelogin_accounts", DatabaseManager::firstInt);
    }

    /** Old accounts were created and last logged in before the cutoff. */
    public int countOldAccounts(long cutoff) throws SQLException {
        // The cutoff is bound twice, once per placeholder. With a cutoff 30 days back, an account
        // created 40 days ago that never logged in (last_login 0) counts. One created 40 days ago
        // and seen yesterday does not.
        return query("SELECT COUNT(*) FROM securelogin_accounts WHERE created_at < ? AND last_login < ?",
                DatabaseManager::firstInt, cutoff, cutoff);
    }

    public int purgeOldAccounts(long cutoff) throws SQLException {
        // Uses the same condition as countOldAccounts, so a count taken just before predicts the
        // number deleted. Returns the rows removed.
        return update("DELETE FROM securelogin_accounts WHERE created_at < ? AND last_login < ?", cutoff, cutoff);
    }

    /**
     * Copies AuthMe's accounts (its table here for MYSQL, its own file for SQLITE) under offline-mode
     * UUIDs, skipping registered names and non-"$2a$" hashes. Returns the count, or -1 without a table.
     */
    public int convertFromAuthMe() throws SQLException {
        // For MYSQL the AuthMe table is read from the same database as the accounts.
        DataSource source = dataSource;
        if (databaseType == DatabaseType.SQLITE) {
            // Looks beside this plugin's data folder, in the AuthMe plugin's own folder.
            File file = new File(plugin.getDataFolder().getParentFile(), "AuthMe/authme.db");
            if (!file.exists()) {
                return -1;
            }
            source = sqlite(file);
        }
        try (Connection connection = source.getConnection()) {
            // Looks up the table-name pattern "authme" in the connection's catalog. No match means
            // no AuthMe data, and the method returns -1, which callers can tell apart from zero
            // accounts converted.
            try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "authme", null)) {
                if (!tables.next()) {
                    return -1;
                }
            }
            int converted = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT realname, username, password, ip, regdate, lastlogin FROM authme");
                 ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String name = result.getString("realname");
                    // AuthMe rows may lack a realname; the username column then supplies the name.
                    if (name == null || name.isEmpty()) {
                        name = result.getString("username");
                    }
                    String hash = result.getString("password");
                    // Only hashes starting with "$2a$" are kept, so they can be checked as they
                    // are. A name already present, compared without case, is skipped, which is
                    // also why a second run converts 0.
                    if (hash == null || !hash.startsWith("$2a$") || findUuidByName(name).isPresent()) {
                        continue;
                    }
                    // The UUID is derived from the name the same way every time, so the same name
                    // always maps to the same account key.
                    UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                    // Each insert goes through update on the main data source and commits row by
                    // row. An SQLException stops the loop but leaves rows already inserted in
                    // place. A null regdate or lastlogin is read as 0.
                    insert(uuid, name, hash, result.getString("ip"), result.getLong("regdate"), result.getLong("lastlogin"));
                    converted++;
                }
            }
            return converted;
        }
    }

    private static DataSource sqlite(File file) {
        SQLiteDataSource source = new SQLiteDataSource();
        // The absolute path keeps the URL independent of the server's working directory.
        source.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
        return source;
    }

    private void insert(UUID uuid, String name, String passwordHash, String ip, long createdAt, long lastLogin) throws SQLException {
        update("INSERT INTO securelogin_accounts (uuid, name, password, last_ip, created_at, last_login) VALUES (?, ?, ?, ?, ?, ?)",
                uuid.toString(), name, passwordHash, ip, createdAt, lastLogin);
    }

    private static PlayerInfo toInfo(ResultSet result) throws SQLException {
        // Columns are read by name, so the order inside COLUMNS does not matter. A null last_ip
        // stays null, while null numbers read as 0.
        return new PlayerInfo(UUID.fromString(result.getString("uuid")), result.getString("name"),
                result.getString("last_ip"), result.getLong("created_at"), result.getLong("last_login"));
    }

    private static int firstInt(ResultSet result) throws SQLException {
        // The result of next is not checked, since COUNT(*) always yields one row.
        result.next();
        return result.getInt(1);
    }

    /**
     * Exists because java.util.function.Function cannot throw the checked SQLException that
     * reading rows may raise.
     */
    private interface ResultReader<T> {
        T read(ResultSet result) throws SQLException;
    }

    private <T> T query(String sql, ResultReader<T> reader, Object... values) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet result = statement.executeQuery()) {
            // The reader must finish with the ResultSet here. It is closed, with its statement and
            // connection, as soon as this returns.
            return reader.read(result);
        }
    }

    private int update(String sql, Object... values) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, values)) {
            // Returns the affected row count, which unregisterPlayer relies on.
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters count from 1, so values[0] fills the first ?. Values must come in
            // the order of the placeholders.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
