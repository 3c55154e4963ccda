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
            String join = server.run("join Alice");
            assertTrue(join.contains("[Alice] efecto+ BLINDNESS"), join);
            assertTrue(join.contains("/register <contraseña> <confirmación>"), join);
            assertTrue(server.run("Alice: /register secreto1 otra").contains("Las contraseñas no coinciden."));
            assertTrue(server.run("Alice: /register secreto1").contains("Uso: &6/register"));
            String register = server.run("Alice: /register secreto1 secreto1");
            assertTrue(register.contains("[Alice] efecto- BLINDNESS"), register);
            assertTrue(register.contains("[Alice] sonido: ENTITY_PLAYER_LEVELUP"), register);
            assertTrue(register.contains("¡Te has registrado correctamente!"), register);
            assertTrue(server.plugin.getDatabaseManager().isRegistered(TestServer.uuid("Alice")));
            assertTrue(server.run("Alice: /register secreto1 secreto1").contains("Ya has iniciado sesión."));

            assertTrue(server.run("quit Alice", "join Alice").contains("/login <contraseña>"));
            assertTrue(server.run("Alice: /login otra1234").contains("Contraseña incorrecta."));
            String login = server.run("Alice: /login secreto1");
            assertTrue(login.contains("¡Has iniciado sesión correctamente!") && login.contains("efecto- BLINDNESS"), login);
            assertTrue(server.plugin.getDatabaseManager().getPlayerInfo(TestServer.uuid("Alice")).get().lastLogin() > 0);
            assertTrue(server.run("join Bob", "Bob: /login secreto1").contains("Esta cuenta no está registrada."));
        }
    }

    @Test
    void changePasswordAndUnregister() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Alice");
            assertTrue(server.run("Alice: /changepassword otra1234 nueva1234").contains("La contraseña actual es incorrecta."));
            assertTrue(server.run("Alice: /changepassword secreto1 nueva1234").contains("Contraseña cambiada correctamente."));
            assertTrue(server.run("quit Alice", "join Alice", "Alice: /login nueva1234").contains("¡Has iniciado sesión"));

            assertTrue(server.run("Alice: /unregister secreto1").contains("Contraseña incorrecta."));
            String unregister = server.run("Alice: /unregister nueva1234");
            assertTrue(unregister.contains("Tu cuenta ha sido eliminada.") && unregister.contains("efecto+ BLINDNESS"), unregister);
            assertFalse(server.plugin.getDatabaseManager().isRegistered(TestServer.uuid("Alice")));
        }
    }

    @Test
    void passwordRules() throws Exception {
        try (TestServer server = new TestServer(folder, "password-validation.password-max-length", 10,
                "password-validation.allow-special-characters", false)) {
            server.run("join Alice");
            assertTrue(server.run("Alice: /register abc abc").contains("al menos &e6 &ccaracteres"));
            assertTrue(server.run("Alice: /register abcdefghijk abcdefghijk").contains("no puede superar &e10 &ccaracteres"));
            assertTrue(server.run("Alice: /register abc_defg abc_defg").contains("caracteres no permitidos"));
            assertTrue(server.run("Alice: /register Password Password").contains("demasiado común"));
            server.plugin.getConfig().set("password-validation.enabled", false);
            assertTrue(server.run("Alice: /register ab ab").contains("¡Te has registrado correctamente!"));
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
            assertFalse(server.run("Alice: /login mala1", "Alice: /login secreto1", "quit Alice", "join Alice",
                    "Alice: /login mala2").contains("Demasiados intentos"));
            assertTrue(server.run("Alice: /login mala3", "Alice: /login secreto1").matches("(?s).*Espera &e(59|60) &csegundos.*"));
            assertTrue(server.run("Bob: /login mala4").contains("Contraseña incorrecta."));
            assertTrue(server.run("Bob: /login secreto1").matches("(?s).*bloqueada durante &e1[45] &cminutos.*"));
            assertTrue(server.run("Carol: /login secreto1").contains("¡Has iniciado sesión"));
            String log = Files.readString(server.data("logs.txt").toPath());
            assertTrue(log.contains("[SECURITY] Intento fallido: user=Bob, ip=127.0.0.1, userFails=1, ipFails=3"), log);
        }
        try (TestServer server = new TestServer(folder.resolve("off"), "login-attempts.enabled", false, "settings.log-to-file", false)) {
            server.register("Alice");
            server.run("quit Alice", "join Alice");
            for (int i = 0; i < 6; i++) {
                assertTrue(server.run("Alice: /login mala").contains("Contraseña incorrecta."));
            }
            assertTrue(server.run("Alice: /login secreto1").contains("¡Has iniciado sesión"));
            server.plugin.getConfig().set("login-attempts.enabled", true);
            assertTrue(server.run("quit Alice", "join Alice", "Alice: /login mala").contains("[SECURITY] Intento fallido"));
            assertFalse(server.data("logs.txt").exists());
        }
    }
}
