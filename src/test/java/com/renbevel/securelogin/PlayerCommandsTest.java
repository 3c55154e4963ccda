/*
 * Drives the plugin end to end through TestServer by typing console lines such as "join Alice" or
 * "Alice: /login x" and checking the text they print. Each test builds a fresh server in a JUnit
 * temp folder, with key/value pairs overriding config.yml, and stops it through
 * try-with-resources. "efecto+ BLINDNESS" marks a player locked on join, and "efecto- BLINDNESS"
 * marks one released by register or login.
 */
package com.renbevel.securelogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerCommandsTest {

    @TempDir
    Path folder;

    @Test
    void registerThenLoginOnRejoin() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            String join = server.expect("[Alice] efecto+ BLINDNESS", "join Alice");
            assertTrue(join.contains("/register <contraseña> <confirmación>"));
            // A mismatched confirmation and a missing confirmation are both refused while Alice
            // stays blind.
            server.expect("Las contraseñas no coinciden.", "Alice: /register secreto1 otra");
            server.expect("Uso: &6/register", "Alice: /register secreto1");
            String register = server.expect("[Alice] efecto- BLINDNESS", "Alice: /register secreto1 secreto1");
            assertTrue(register.contains("Te has registrado"));
            server.expect("Ya has iniciado sesión.", "Alice: /register secreto1 secreto1");

            // Quitting and rejoining locks Alice again, and the prompt is now /login, since her
            // account outlived the session.
            server.expect("/login <contraseña>", "quit Alice", "join Alice");
            server.expect("Contraseña incorrecta", "Alice: /login otra1234");
            String login = server.run("Alice: /login secreto1");
            assertTrue(login.contains("Has iniciado sesión") && login.contains("efecto- BLINDNESS"));
            server.expect("no está registrada", "join Bob", "Bob: /login secreto1");
        }
    }

    @Test
    void changePasswordAndUnregister() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            server.expect("La contraseña actual es incorrecta.", "Alice: /changepassword otra1234 nueva1234");
            server.expect("Contraseña cambiada", "Alice: /changepassword secreto1 nueva1234");
            // Logging in with the new password after a rejoin shows that the change was stored.
            server.expect("Has iniciado sesión", "quit Alice", "join Alice", "Alice: /login nueva1234");

            server.expect("Contraseña incorrecta", "Alice: /unregister secreto1");
            String unregister = server.run("Alice: /unregister nueva1234");
            assertTrue(unregister.contains("Tu cuenta ha sido eliminada.") && unregister.contains("efecto+ BLINDNESS"));
            // TestServer.uuid builds the same offline-mode UUID as Player, so this reads Alice's
            // own account.
            assertFalse(server.plugin.getDatabaseManager().isRegistered(TestServer.uuid("Alice")));
        }
    }

    @Test
    void passwordRules() throws Exception {
        try (TestServer server = new TestServer(folder, "password-validation.password-max-length", 10,
                "password-validation.allow-special-characters", false)) {
            server.run("join Alice");
            // Three letters fall below the minimum of 6 that the message reports, and eleven
            // letters exceed the maximum of 10 set above.
            server.expect("al menos &e6 &ccaracteres", "Alice: /register abc abc");
            server.expect("no puede superar &e10 &ccaracteres", "Alice: /register abcdefghijk abcdefghijk");
            server.expect("caracteres no permitidos", "Alice: /register abc_defg abc_defg");
            server.expect("demasiado común", "Alice: /register Password Password");
            // Turning validation off at runtime lets a 2-letter password through, so the setting
            // is read on each command.
            server.plugin.getConfig().set("password-validation.enabled", false);
            server.expect("Te has registrado", "Alice: /register ab ab");
        }
    }

    @Test
    void failedLoginsBringCooldownIpBlockAndLogLines() throws Exception {
        try (TestServer server = new TestServer(folder, "login-attempts.cooldown-after-fails", 2,
                "login-attempts.block-ip-after-fails", 3)) {
            server.register("Alice");
            server.register("Bob");
            server.register("Carol", "127.0.0.9");
            server.run("quit Alice", "quit Bob", "quit Carol", "join Alice", "join Bob", "join Carol 127.0.0.9");
            // Alice fails once, logs in, rejoins and fails once more, and no cooldown follows, so
            // her success cleared her count.
            assertFalse(server.run("Alice: /login mala1", "Alice: /login secreto1", "quit Alice", "join Alice",
                    "Alice: /login mala2").contains("Demasiados intentos"));
            // mala3 is her second failure in a row, which reaches cooldown-after-fails 2; 59 or 60
            // is accepted because a second may pass before the check.
            assertTrue(server.run("Alice: /login mala3", "Alice: /login secreto1").matches("(?s).*Espera &e(59|60) &csegundos.*"));
            server.expect("Contraseña incorrecta", "Bob: /login mala4");
            assertTrue(server.run("Bob: /login secreto1").matches("(?s).*bloqueada durante &e1[45] &cminutos.*"));
            server.expect("Has iniciado sesión", "Carol: /login secreto1");
            String log = Files.readString(server.data("logs.txt").toPath());
            assertTrue(log.contains("[SECURITY] Intento fallido: user=Bob, ip=127.0.0.1, userFails=1, ipFails=3"), log);
        }
        try (TestServer server = new TestServer(folder.resolve("off"), "login-attempts.enabled", false, "settings.log-to-file", false)) {
            server.register("Alice");
            server.run("quit Alice", "join Alice");
            for (int i = 0; i < 6; i++) {
                server.expect("Contraseña incorrecta", "Alice: /login mala");
            }
            server.expect("Has iniciado sesión", "Alice: /login secreto1");
            server.plugin.getConfig().set("login-attempts.enabled", true);
            // After being re-enabled at runtime, the next failure prints a security line, while
            // log-to-file off keeps logs.txt from being created.
            server.expect("[SECURITY] Intento fallido", "quit Alice", "join Alice", "Alice: /login mala");
            assertFalse(server.data("logs.txt").exists());
        }
    }
}
