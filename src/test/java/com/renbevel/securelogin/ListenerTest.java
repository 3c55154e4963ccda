package com.renbevel.securelogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListenerTest {

    private static final String[] ACTIONS = {"break", "place", "interact", "interactentity", "drop", "damage",
        "open", "click", "drag", "hunger", "attack Bob"};

    @TempDir
    Path folder;

    private static String code(String output) {
        Matcher matcher = Pattern.compile("código &6(\\w+) ").matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }

    @Test
    void joinBlindsPromptsCaptchaAndTeleports() throws Exception {
        try (TestServer server = new TestServer(folder, "captcha.chance", 1.0, "spawn.enabled", true, "spawn.y", 70.0)) {
            String join = server.run("join Alice");
            assertTrue(join.contains("[Alice] efecto+ BLINDNESS"), join);
            code(join);
            assertTrue(join.contains("[Alice] título: &6&lCAPTCHA | &7Escribe el código del chat"), join);
            assertTrue(join.contains("Regístrate con &6/register"), join);
            assertTrue(join.contains("[Alice] teletransporte: world 0.5 70.0 0.5"), join);
            assertTrue(join.contains("Debes iniciar sesión primero."), join);
        }
    }

    @Test
    void hiddenPlayerIsSeenAgainOnceAuthenticated() throws Exception {
        try (TestServer server = new TestServer(folder, "protection.hide-unauthenticated", true)) {
            server.register("Bob");
            assertTrue(server.run("join Alice").contains("[Bob] deja de ver a Alice"));
            assertTrue(server.run("Alice: /register secreto1 secreto1").contains("[Bob] vuelve a ver a Alice"));
            assertTrue(server.run("quit Alice", "join Alice").contains("[Bob] deja de ver a Alice"));
            assertTrue(server.run("Alice: /login secreto1").contains("[Bob] vuelve a ver a Alice"));
        }
    }

    @Test
    void pendingCaptchaIsAnsweredWithTheCaptchaCommand() throws Exception {
        try (TestServer server = new TestServer(folder, "captcha.chance", 1.0)) {
            String code = code(server.run("join Alice"));
            assertTrue(server.run("Alice: /register secreto1 secreto1").contains("Primero debes completar el captcha."));
            assertTrue(server.run("Alice: /login secreto1").contains("Primero debes completar el captcha."));
            assertTrue(server.run("Alice: /captcha ZZZZZ").contains("Código incorrecto. Intentos restantes: &e2"));
            String solved = server.run("Alice: /captcha " + code.toLowerCase());
            assertTrue(solved.contains("Captcha completado") && solved.contains("[Alice] título: &a&lVERIFICADO"), solved);
            assertTrue(server.run("Alice: /register secreto1 secreto1").contains("¡Te has registrado correctamente!"));
        }
    }

    @Test
    void captchaRules() throws Exception {
        try (TestServer server = new TestServer(folder, "captcha.chance", 1.0, "captcha.max-attempts", 2)) {
            String code = code(server.run("join Alice"));
            assertTrue(server.run("Alice: nada").contains("Intentos restantes: &e1"));
            assertTrue(server.run("Alice: " + code).contains("Captcha completado"));
            assertFalse(server.run("Alice: hola").contains("<Alice> hola"));
            server.run("join Bob");
            String kicked = server.run("Bob: mal", "Bob: mal");
            assertTrue(kicked.contains("[Bob] expulsado: &8[&bSecureLogin&8] &cHas fallado") && kicked.contains("[Bob] sale"), kicked);
            server.run("join Carol", "Carol: /captcha mal");
            assertTrue(server.run("Carol: /captcha mal").contains("[Carol] expulsado: &cHas fallado el captcha"));

            server.plugin.getConfig().set("captcha.lifetime", 0);
            server.run("join Dave");
            server.plugin.getAuthManager().cleanupExpired();
            assertTrue(server.run("Dave: /register secreto1 secreto1").contains("¡Te has registrado correctamente!"));
            server.plugin.getConfig().set("captcha.chance", 0.0);
            assertFalse(server.run("join Erin").contains("código"));
        }
    }

    @Test
    void unauthenticatedPlayersCannotActUntilLogin() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Bob");
            server.run("join Alice");
            for (String action : ACTIONS) {
                assertTrue(server.run("Alice " + action).contains(": cancelado"), action);
            }
            assertTrue(server.run("Alice move 3 64 3").contains("[Alice] posición: world 0.5 64.0 0.5"));
            assertFalse(server.run("Alice: hola").contains("<Alice> hola"));
            assertTrue(server.run("Alice: /sl info").contains("No puedes usar comandos sin iniciar sesión."));

            server.run("Alice: /register secreto1 secreto1");
            for (String action : ACTIONS) {
                assertTrue(server.run("Alice " + action).contains(": permitido"), action);
            }
            assertTrue(server.run("Alice move 3 64 3").contains("[Alice] posición: world 3.0 64.0 3.0"));
            assertTrue(server.run("Alice: hola").contains("[Bob] <Alice> hola"));

            server.run("quit Alice", "join Alice");
            assertFalse(server.plugin.getAuthManager().isAuthenticated(TestServer.uuid("Alice")));
            assertTrue(server.run("Alice break").contains(": cancelado"));
        }
    }

    @Test
    void eachProtectionKeyTurnsItsBlockOff() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Bob");
            server.run("join Alice");
            String[][] keys = {{"block-damage", "damage", "attack Bob"}, {"block-inventory", "open", "click", "drag"},
                {"block-interaction", "interact", "interactentity", "drop", "break", "place"}};
            for (String[] key : keys) {
                server.plugin.getConfig().set("protection." + key[0], false);
                for (int i = 1; i < key.length; i++) {
                    assertTrue(server.run("Alice " + key[i]).contains(": permitido"), key[i]);
                }
            }
            assertTrue(server.run("Alice hunger").contains(": cancelado"));
            assertTrue(server.run("Alice: /loginx").contains("No puedes usar comandos"));
            assertTrue(server.run("Alice: /LOGIN secreto1").contains("Esta cuenta no está registrada."));
            server.plugin.getConfig().set("protection.block-commands", false);
            assertTrue(server.run("Alice: /sl info").contains("No tienes permiso"));
            server.plugin.getConfig().set("protection.block-movement", false);
            assertTrue(server.run("Alice move 3 64 3").contains("posición: world 3.0 64.0 3.0"));
            server.plugin.getConfig().set("protection.block-chat", false);
            assertTrue(server.run("Alice: hola").contains("[Bob] <Alice> hola"));
            server.plugin.getConfig().set("protection.enabled", false);
            assertTrue(server.run("Alice hunger").contains(": permitido"));
        }
    }
}
