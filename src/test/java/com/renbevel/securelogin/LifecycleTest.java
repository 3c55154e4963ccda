/*
 * Covers the plugin's start and stop on a TestServer. The tests check enabling with SQLite and the
 * bundled messages, disabling with sessions cleared, and refusing or correcting bad config values.
 * They also check that /sl reload picks up edited messages.yml and config.yml.
 */
package com.renbevel.securelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    @TempDir
    Path folder;

    @Test
    void enableLoadsEverythingAndDisableClearsSessions() throws Exception {
        // Not in try-with-resources, because closing the server is the step this test checks.
        TestServer server = new TestServer(folder);
        String enable = server.expect("✓ Base de datos SQLITE conectada correctamente");
        assertTrue(server.plugin.isEnabled() && server.data("messages.yml").exists());
        assertTrue(enable.contains("✓ bStats metrics inicializado") && enable.contains("Plugin Habilitado"));
        server.register("Alice");
        server.close();
        server.expect("Plugin Desactivado");
        // Disabling must drop every session, so Alice no longer counts as authenticated.
        assertFalse(server.plugin.getAuthManager().isAuthenticated(TestServer.uuid("Alice")));
        assertFalse(server.plugin.isEnabled());
    }

    @Test
    void badConfigDisablesAndFixableValuesAreCorrected() throws Exception {
        // POSTGRES is not a DatabaseType, so the plugin stays disabled and the output names the
        // bad type.
        try (TestServer server = new TestServer(folder.resolve("a"), "database.type", "POSTGRES")) {
            assertFalse(server.plugin.isEnabled());
            server.expect("Tipo de base de datos no válido: POSTGRES", "join Alice");
        }
        // The lowercase type is accepted, but a blank host stops enabling before any connection
        // attempt.
        try (TestServer server = new TestServer(folder.resolve("b"), "database.type", "mysql", "database.mysql.host", "")) {
            assertFalse(server.plugin.isEnabled());
            server.expect("El host de MySQL no está configurado.");
        }
        // Out-of-range values are fixed instead of failing: cost 99 becomes 12, length 2 becomes
        // 6, and spawn with a blank world is turned off. All three are written back to config.yml.
        try (TestServer server = new TestServer(folder.resolve("c"), "password-validation.bcrypt-cost", 99,
                "password-validation.password-min-length", 2, "spawn.enabled", true, "spawn.world", " ")) {
            assertTrue(server.plugin.isEnabled());
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(server.data("config.yml"));
            assertEquals(12, saved.getInt("password-validation.bcrypt-cost", 0));
            assertEquals(6, saved.getInt("password-validation.password-min-length", 0));
            assertFalse(saved.getBoolean("spawn.enabled", true));
        }
    }

    @Test
    void reloadReadsEditedMessagesAndConfig() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            Path messages = server.data("messages.yml").toPath();
            // The new reload text carries {nada}, which no value replaces, so it shows literally.
            // Removing login-success makes that message show its key name instead.
            Files.writeString(messages, Files.readString(messages)
                    .replace("&aConfiguración y mensajes recargados.", "&bRecargado {nada}")
                    .replaceAll("(?m)^login-success:.*$", ""));
            Path config = server.data("config.yml").toPath();
            // Turns self-unregistering off, which the reload must pick up.
            Files.writeString(config, Files.readString(config).replace("unregister: true", "unregister: false"));
            server.expect("[consola] &8[&bSecureLogin&8] &bRecargado {nada}", "sl reload");
            server.expect("[Alice] &8[&bSecureLogin&8] &cLa función &6/unregister &cestá desactivada.", "Alice: /unregister secreto1");
            server.expect("&7login-success", "quit Alice", "join Alice", "Alice: /login secreto1");
        }
    }
}
