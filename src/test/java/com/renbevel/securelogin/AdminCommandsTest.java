/*
 * Checks the /sl admin subcommands end to end on a TestServer. Each test registers or joins
 * players, issues console or player lines, and looks for a piece of the Spanish reply in the
 * output. Several tests also read the SQLite file or config.yml directly to confirm what a command
 * stored. One test writes an AuthMe database by hand before running the converter. Each test
 * builds its own server in the temporary folder JUnit supplies.
 */
package com.renbevel.securelogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

class AdminCommandsTest {

    @TempDir
    Path folder;

    @Test
    void accountsManagedForOthers() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            // The lowercase name still finds the account, since lookup by name ignores case. The
            // second attempt fails because the row is already gone.
            server.expect("Cuenta de &ealice &aeliminada.", "sl unregister alice");
            server.expect("No se pudo eliminar la cuenta de &eAlice", "sl unregister Alice");
            // Alice is still online but no longer counts as logged in, so her block break is
            // cancelled.
            server.expect(": cancelado", "Alice break");

            // Registering another player needs that player online.
            server.expect("&eZed &cdebe estar conectado", "sl register Zed clave123");
            server.expect("Jugador &eAlice &aregistrado correctamente.", "sl register Alice clave123");
            server.expect("Esta cuenta ya está registrada.", "sl register Alice clave123");
            server.expect("Contraseña de &eAlice &acambiada", "sl changepassword Alice nueva123");
            server.expect("no está registrada", "sl changepassword Zed nueva123");
            // Logging in with the new password shows that changepassword replaced the stored hash.
            server.expect("Has iniciado sesión", "Alice: /login nueva123");
        }
    }

    @Test
    void forceLoginLiftsBlindnessAndShowsThePlayer() throws Exception {
        try (TestServer server = new TestServer(folder, "protection.hide-unauthenticated", true)) {
            server.register("Bob");
            server.run("join Alice");
            String forced = server.expect("Sesión forzada para &eAlice", "sl forcelogin Alice");
            // The same output must hold both the blindness removal on Alice and Bob seeing her
            // again.
            assertTrue(forced.contains("[Alice] efecto- BLINDNESS") && forced.contains("[Bob] vuelve a ver a Alice"));
            server.expect(": permitido", "Alice break");
            server.expect("No se encontró al jugador &eZed", "sl forcelogin Zed");
        }
    }

    @Test
    void setSpawnSavesTheLocationThatJoinsTeleportTo() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            server.run("op Alice", "Alice move 5 64 7");
            server.expect("Spawn de autenticación establecido", "Alice: /sl setspawn");
            // The saved config must have spawn enabled, with the world name and the z coordinate
            // 7.0 taken from where Alice stood.
            assertTrue(Files.readString(server.data("config.yml").toPath()).matches("(?s).*enabled: true\n  world: world.*z: 7.0.*"));
            // A fresh join is sent to the coordinates just saved.
            server.expect("[Bob] teletransporte: world 5.0 64.0 7.0", "join Bob");
        }
    }

    @Test
    void infoLastLoginAccountsAndIp() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            server.register("Bob");
            server.register("Carol", "127.0.0.9");
            // Alice rejoins without logging in and Carol leaves. The counts below are therefore 3
            // registered, 2 online (Alice and Bob) and 1 authenticated (Bob).
            server.run("quit Alice", "join Alice", "quit Carol");
            String info = server.run("sl info");
            assertTrue(info.contains("registrados: &e3") && info.contains("conectados: &e2"));
            assertTrue(info.contains("autenticados: &e1") && info.contains("Base de datos: &eSQLITE"));
            String player = server.run("sl info Bob");
            assertTrue(player.contains("UUID: &e" + TestServer.uuid("Bob")) && player.contains("Última IP: &e127.0.0.1"));
            // Registration dates start with the digits 20. Bob has never logged in, because
            // registering leaves last_login at 0.
            assertTrue(player.contains("Registrado: &e20") && player.contains("Último acceso: &cNunca"));
            server.expect("No se encontró al jugador &eZed", "sl info Zed");

            // Logging in stamps Alice's last login, which lastlogin then shows as a date; Bob's
            // still reads never.
            server.run("Alice: /login secreto1", "op Alice");
            server.expect("Último acceso de &eAlice&7: &e20", "sl lastlogin Alice");
            server.expect("Último acceso de &eBob&7: &cNunca", "sl lastlogin Bob");
            // Without a name, an op sees their own last login.
            server.expect("Tu último acceso: &e20", "Alice: /sl lastlogin");

            String accounts = server.expect("Cuentas de la IP de &eAlice&7: &e2", "sl accounts Alice");
            // Alice and Bob share the default address, so the list has 2 entries and leaves out
            // Carol at 127.0.0.9.
            assertTrue(accounts.contains("- &eBob &7(último acceso: &cNunca") && !accounts.contains("Carol"));
            server.expect("No se encontraron cuentas para &6Zed", "sl accounts Zed");
            server.expect("IP de &eCarol&7: &e127.0.0.9", "sl getip Carol");
            server.expect("No se encontró al jugador &eZed", "sl getip Zed");
        }
    }

    @Test
    void purgeRemovesOnlyAccountsOlderThanTheDays() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            server.register("Bob");
            // Freshly registered accounts are younger than any cutoff, so nothing qualifies yet.
            server.expect("No hay cuentas inactivas de más de &630", "sl purge 30");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + server.data("database.db"));
                 PreparedStatement statement = connection.prepareStatement(
                         "UPDATE securelogin_accounts SET created_at = ?, last_login = ? WHERE name = ?")) {
                // 31 days in milliseconds is 2,678,400,000, above the int limit, hence the long
                // literal. This puts Alice one day past the 30-day cutoff on both columns.
                long old = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
                statement.setLong(1, old);
                statement.setLong(2, old);
                statement.setString(3, "Alice");
                statement.executeUpdate();
            }
            // Only Alice now has both timestamps before the cutoff; Bob survives.
            server.expect("Se eliminaron &e1 &acuentas inactivas de más de &e30", "sl purge 30");
            assertFalse(server.plugin.getDatabaseManager().isRegistered(TestServer.uuid("Alice")));
            assertTrue(server.plugin.getDatabaseManager().isRegistered(TestServer.uuid("Bob")));
        }
    }

    @Test
    void converterImportsAuthMeAccounts() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // With no AuthMe file yet, the converter reports the missing table.
            server.expect("tabla de AuthMe", "sl converter authme");
            server.register("Alice");
            Files.createDirectories(folder.resolve("plugins/AuthMe"));
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/AuthMe/authme.db"))) {
                connection.createStatement().execute("CREATE TABLE authme (username VARCHAR(255), realname VARCHAR(255), "
                        + "password VARCHAR(255), ip VARCHAR(40), regdate BIGINT, lastlogin BIGINT)");
                PreparedStatement statement = connection.prepareStatement("INSERT INTO authme VALUES (?, ?, ?, ?, ?, ?)");
                // The four rows cover each branch. Dan converts. eve has no realname and no IP and
                // converts under her username. fay's hash lacks the $2a$ prefix and is skipped.
                // alice collides with the registered Alice. gensalt(4) keeps hashing quick.
                Object[][] rows = {{"dan", "Dan", BCrypt.hashpw("clave123", BCrypt.gensalt(4)), "127.0.0.5", 1000L, 2000L},
                    {"eve", null, BCrypt.hashpw("clave123", BCrypt.gensalt(4)), null, 1000L, 0L},
                    {"fay", "Fay", "$SHA$salt$hash", "127.0.0.5", 1000L, 2000L},
                    {"alice", "Alice", BCrypt.hashpw("clave123", BCrypt.gensalt(4)), "127.0.0.5", 1000L, 2000L}};
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        statement.setObject(i + 1, row[i]);
                    }
                    statement.executeUpdate();
                }
            }
            String converted = server.run("sl converter authme");
            // Two accounts, Dan and eve, are converted.
            assertTrue(converted.contains("Iniciando conversión") && converted.contains("Conversión completada: &e2"));
            server.expect("IP de &eDan&7: &e127.0.0.5", "sl getip Dan");
            // eve logs in with her AuthMe password, so the copied hash is used unchanged.
            server.expect("Has iniciado sesión", "join eve", "eve: /login clave123");
            server.expect("Has iniciado sesión", "join Dan", "Dan: /login clave123");
            // A second run finds every importable name already registered.
            server.expect("Conversión completada: &e0", "sl converter authme");
        }
    }

    @Test
    void tabCompletesSubcommandsAndOnlineNames() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("join Alice", "join Bob");
            // Subcommands are filtered by prefix, player names match without regard to case, and
            // purge suggests nothing.
            server.expect("[tab] [reload, register]", "tab console sl re");
            server.expect("[tab] [Alice]", "tab console sl getip a");
            server.expect("[tab] []", "tab console sl purge ");
        }
    }

    @Test
    void permissionAndUsage() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            // Alice is registered but not an op, so /sl is refused.
            server.expect("No tienes permiso", "Alice: /sl info");
            // Pairs of a command line and a fragment of its expected reply; the loop below steps
            // by two. setspawn and register need a player sender, so the console is turned away.
            String[] usages = {"sl", "Uso: &6/sl <reload", "sl foo", "Uso: &6/sl <reload", "sl purge 0", "/sl purge <días>",
                "sl purge abc", "/sl purge <días>", "sl unregister", "/sl unregister <jugador>",
                "sl register Alice", "/sl register <jugador> <contraseña>", "sl changepassword Alice", "/sl changepassword <jugador>",
                "sl forcelogin", "/sl forcelogin <jugador>", "sl accounts", "/sl accounts <jugador>", "sl getip", "/sl getip <jugador>",
                "sl lastlogin", "/sl lastlogin <jugador>", "sl converter", "/sl converter authme",
                "sl setspawn", "solo puede usarlo un jugador", "register a a", "solo puede usarlo un jugador"};
            for (int i = 0; i < usages.length; i += 2) {
                server.expect(usages[i + 1], usages[i]);
            }
        }
    }
}
