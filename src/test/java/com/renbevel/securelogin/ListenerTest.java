/*
 * Tests how joins and player actions are handled before and after authentication. This covers
 * blindness, the captcha prompt and spawn teleport on join, and hiding from other players. It also
 * covers the captcha flow and its limits, and the cancelling of each action together with its
 * protection switch. Each test starts a TestServer with its own settings in a fresh folder and
 * drives it with join, chat and action lines.
 */
package com.renbevel.securelogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListenerTest {

    /**
     * Action lines fired in turn; attack targets Bob, who must be online.
     */
    private static final String[] ACTIONS = {"break", "place", "interact", "interactentity", "drop", "damage",
        "open", "click", "drag", "hunger", "attack Bob"};

    @TempDir
    Path folder;

    private static String code(String output) {
        // The captcha code follows "código &6" in the join output. The assert fails with the whole
        // output, so a changed message is easy to spot.
        Matcher matcher = Pattern.compile("código &6(\\w+) ").matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }

    @Test
    void joinBlindsPromptsCaptchaAndTeleports() throws Exception {
        // A chance of 1.0 always asks for a captcha. Only spawn y is set to 70; x and z stay at
        // 0.5.
        try (TestServer server = new TestServer(folder, "captcha.chance", 1.0, "spawn.enabled", true, "spawn.y", 70.0)) {
            String join = server.expect("[Alice] efecto+ BLINDNESS", "join Alice");
            code(join);
            assertTrue(join.contains("[Alice] título: &6&lCAPTCHA | &7Escribe el código del chat"));
            assertTrue(join.contains("Regístrate con &6/register"));
            assertTrue(join.contains("[Alice] teletransporte: world 0.5 70.0 0.5"));
            assertTrue(join.contains("Debes iniciar sesión primero."));
        }
    }

    @Test
    void hiddenPlayerIsSeenAgainOnceAuthenticated() throws Exception {
        try (TestServer server = new TestServer(folder, "protection.hide-unauthenticated", true)) {
            server.register("Bob");
            server.expect("[Bob] deja de ver a Alice", "join Alice");
            server.expect("[Bob] vuelve a ver a Alice", "Alice: /register secreto1 secreto1");
            server.expect("[Bob] deja de ver a Alice", "quit Alice", "join Alice");
            server.expect("[Bob] vuelve a ver a Alice", "Alice: /login secreto1");
        }
    }

    @Test
    void pendingCaptchaIsAnsweredWithTheCaptchaCommand() throws Exception {
        try (TestServer server = new TestServer(folder, "captcha.chance", 1.0)) {
            String code = code(server.run("join Alice"));
            // Both commands are refused while the captcha is pending.
            server.expect("completar el captcha", "Alice: /register secreto1 secreto1");
            server.expect("completar el captcha", "Alice: /login secreto1");
            // A wrong code costs one of 3 attempts, leaving 2.
            server.expect("Código incorrecto. Intentos restantes: &e2", "Alice: /captcha ZZZZZ");
            // The answer is accepted in lower case, so checking ignores case.
            String solved = server.run("Alice: /captcha " + code.toLowerCase());
            assertTrue(solved.contains("Captcha completado") && solved.contains("[Alice] título: &a&lVERIFICADO"));
            server.expect("Te has registrado", "Alice: /register secreto1 secreto1");
        }
    }

    @Test
    void captchaRules() throws Exception {
        try (TestServer server = new TestServer(folder, "captcha.chance", 1.0, "captcha.max-attempts", 2)) {
            String code = code(server.run("join Alice"));
            // With two attempts, one wrong chat answer leaves 1, so chat lines count as answers.
            server.expect("Intentos restantes: &e1", "Alice: nada");
            server.expect("Captcha completado", "Alice: " + code);
            // Solving the captcha does not log Alice in, so her chat is still held back.
            assertFalse(server.run("Alice: hola").contains("<Alice> hola"));
            server.run("join Bob");
            // Two wrong answers in chat use up the attempts and kick Bob.
            String kicked = server.run("Bob: mal", "Bob: mal");
            assertTrue(kicked.contains("[Bob] expulsado: &8[&bSecureLogin&8] &cHas fallado") && kicked.contains("[Bob] sale"));
            // The /captcha route has the same limit and kicks Carol on the second miss.
            server.run("join Carol", "Carol: /captcha mal");
            server.expect("[Carol] expulsado: &cHas fallado el captcha", "Carol: /captcha mal");

            // A lifetime of 0 makes Dave's captcha expire at the next cleanup, after which he can
            // register without answering.
            server.plugin.getConfig().set("captcha.lifetime", 0);
            server.run("join Dave");
            server.plugin.getAuthManager().cleanupExpired();
            server.expect("Te has registrado", "Dave: /register secreto1 secreto1");
            // A chance of 0 never asks, so Erin's join mentions no code.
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
                server.expect(": cancelado", "Alice " + action);
            }
            // Blocked movement puts Alice back at the spawn point instead of 3 64 3.
            server.expect("[Alice] posición: world 0.5 64.0 0.5", "Alice move 3 64 3");
            assertFalse(server.run("Alice: hola").contains("<Alice> hola"));
            server.expect("No puedes usar comandos sin iniciar sesión.", "Alice: /sl info");

            server.run("Alice: /register secreto1 secreto1");
            for (String action : ACTIONS) {
                server.expect(": permitido", "Alice " + action);
            }
            server.expect("[Alice] posición: world 3.0 64.0 3.0", "Alice move 3 64 3");
            server.expect("[Bob] <Alice> hola", "Alice: hola");

            // Rejoining starts a new, unauthenticated session.
            server.run("quit Alice", "join Alice");
            assertFalse(server.plugin.getAuthManager().isAuthenticated(TestServer.uuid("Alice")));
            server.expect(": cancelado", "Alice break");
        }
    }

    @Test
    void eachProtectionKeyTurnsItsBlockOff() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.register("Bob");
            server.run("join Alice");
            // Each row is a protection key followed by the actions it guards; turning the key off
            // frees only those actions.
            String[][] keys = {{"block-damage", "damage", "attack Bob"}, {"block-inventory", "open", "click", "drag"},
                {"block-interaction", "interact", "interactentity", "drop", "break", "place"}};
            for (String[] key : keys) {
                server.plugin.getConfig().set("protection." + key[0], false);
                for (int i = 1; i < key.length; i++) {
                    server.expect(": permitido", "Alice " + key[i]);
                }
            }
            // Hunger belongs to no key above, so it stays cancelled.
            server.expect(": cancelado", "Alice hunger");
            // /loginx is not /login and is blocked, while /LOGIN counts as login regardless of
            // case.
            server.expect("No puedes usar comandos", "Alice: /loginx");
            server.expect("no está registrada", "Alice: /LOGIN secreto1");
            server.plugin.getConfig().set("protection.block-commands", false);
            // Once commands are no longer blocked, /sl reaches the permission check.
            server.expect("No tienes permiso", "Alice: /sl info");
            server.plugin.getConfig().set("protection.block-movement", false);
            server.expect("posición: world 3.0 64.0 3.0", "Alice move 3 64 3");
            server.plugin.getConfig().set("protection.block-chat", false);
            server.expect("[Bob] <Alice> hola", "Alice: hola");
            // Turning protection off as a whole lifts the last block, hunger.
            server.plugin.getConfig().set("protection.enabled", false);
            server.expect(": permitido", "Alice hunger");
        }
    }
}
