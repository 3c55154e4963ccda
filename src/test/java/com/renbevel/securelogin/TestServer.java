package com.renbevel.securelogin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Host;

/**
 * Boots the plugin in the stand-in host, as the server does, with the shipped config.yml plus the
 * given settings (bcrypt cost 4 and no captcha unless set), and plays the console and players.
 */
final class TestServer implements AutoCloseable {

    final SecureLogin plugin;
    private final Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Host host;
    private int read;

    TestServer(Path folder, Object... settings) throws Exception {
        this.folder = folder;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(
                new File(TestServer.class.getResource("/config.yml").toURI()));
        config.set("password-validation.bcrypt-cost", 4);
        config.set("captcha.chance", 0.0);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(data("config.yml"));
        host = new Host(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (SecureLogin) host.load(TestServer.class.getClassLoader());
    }

    File data(String name) {
        return folder.resolve("plugins/SecureLogin").resolve(name).toFile();
    }

    /** Runs console lines, each settled before the next, and returns what they printed. */
    String run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
        String all = out.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Runs console lines and checks that what they printed holds the text. */
    String expect(String text, String... lines) {
        String output = run(lines);
        assertTrue(output.contains(text), output);
        return output;
    }

    /** The player joins and registers with the password "secreto1". */
    String register(String name, String... ip) {
        return run("join " + name + (ip.length > 0 ? " " + ip[0] : ""), name + ": /register secreto1 secreto1");
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        host.stop();
    }
}
