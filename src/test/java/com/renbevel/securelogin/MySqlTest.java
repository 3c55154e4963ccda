/*
 * Runs registration, password change, login, info, the converter and self-unregistering against a
 * real MySQL-compatible server. A second server with a wrong password must stay disabled. The
 * whole test is skipped when the host variable is absent, so it only runs where a server is
 * available.
 */
package com.renbevel.securelogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the MariaDB server that .ci/run starts, named by SECURELOGIN_MYSQL_* variables. */
class MySqlTest {

    @TempDir
    Path folder;

    private static String env(String name) {
        return System.getenv("SECURELOGIN_MYSQL_" + name);
    }

    /**
     * Config key/value pairs for TestServer. PORT must hold a number whenever HOST is set, or
     * parseInt throws.
     */
    private static Object[] settings(String password) {
        return new Object[] {"database.type", "MYSQL", "database.mysql.host", env("HOST"),
            "database.mysql.port", Integer.parseInt(env("PORT")), "database.mysql.database", env("DATABASE"),
            "database.mysql.username", env("USER"), "database.mysql.password", password};
    }

    @Test
    void accountLifeCycleOnMySql() throws Exception {
        assumeTrue(env("HOST") != null, "SECURELOGIN_MYSQL_HOST is not set");
        try (TestServer server = new TestServer(folder, settings(env("PASSWORD")))) {
            // Clears any Alice row left in the shared database, so that registering starts clean.
            // The pool message is expected in the same output.
            server.expect("Pool de conexiones HikariCP activado", "sl unregister Alice");
            server.register("Alice");
            server.expect("Contraseña cambiada", "Alice: /changepassword secreto1 nueva1234");
            server.expect("Has iniciado sesión", "quit Alice", "join Alice", "Alice: /login nueva1234");
            String info = server.expect("Base de datos: &eMYSQL", "sl info");
            assertTrue(info.contains("registrados: &e1"));
            // This database has no authme table, so the converter reports it.
            server.expect("tabla de AuthMe", "sl converter authme");
            server.expect("Tu cuenta ha sido eliminada.", "Alice: /unregister nueva1234");
            assertFalse(server.plugin.getDatabaseManager().isRegistered(TestServer.uuid("Alice")));
        }
        // Appending "-mal" makes the password wrong, so the pool cannot start and the plugin stays
        // disabled.
        try (TestServer server = new TestServer(folder.resolve("bad"), settings(env("PASSWORD") + "-mal"))) {
            assertFalse(server.plugin.isEnabled());
            server.expect("ERROR DE BASE DE DATOS");
        }
    }
}
