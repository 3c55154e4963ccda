/*
 * Creates a Server bound to a Scheduler and hands it to Bukkit, loads the plugin jar named by the
 * first argument, then passes stdin lines to run until "stop" or end of input, and stops by
 * disabling the plugin. Each line is checked in turn as a player's slash command or chat, a join,
 * quit, op or tab request, a player action, and otherwise a console command.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Paper server's start: loads one plugin, then takes console lines (see README),
 * playing the console and the players, each settled before the next.
 */
public final class Host {

    private static final Pattern TYPED = Pattern.compile("(\\S+): (.*)");
    private static final List<String> ACTIONS = List.of("move", "break", "place", "interact", "interactentity",
            "drop", "damage", "open", "click", "drag", "hunger", "attack");

    private final File folder;
    private final Scheduler scheduler = new Scheduler();
    private final Server server;
    private JavaPlugin plugin;

    public Host(File folder, PrintStream out) {
        this.folder = folder;
        this.server = new Server(out, scheduler);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File("."), System.out);
        host.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Host.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            host.run(line);
        }
        host.stop();
    }

    /** Reads plugin.yml from the loader, creates the main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        // No network is reachable here, so bStats starts switched off unless told otherwise.
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        // Bukkit rejects a main class that does not extend JavaPlugin with InvalidPluginException;
        // here the cast throws ClassCastException out of load.
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(folder, "plugins/" + description.getName()));
        description.getCommands().forEach(name -> server.register(new PluginCommand(name, plugin)));
        server.getPluginManager().enablePlugin(plugin);
        scheduler.settle();
        return plugin;
    }

    /** Takes one console line and waits until what it set going has settled. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        Matcher typed = TYPED.matcher(line.trim());
        try {
            if (typed.matches()) {
                type(player(typed.group(1)), typed.group(2));
            } else if (words[0].equals("join")) {
                server.join(new Player(server, words[1], new InetSocketAddress(words.length > 2 ? words[2] : "127.0.0.1", 25565),
                        new Location(server.getWorld("world"), 0.5, 64, 0.5, 0, 0)));
            } else if (words[0].equals("quit")) {
                server.quit(player(words[1]));
            } else if (words[0].equals("op")) {
                player(words[1]).setOp(true);
            } else if (words[0].equals("tab")) {
                CommandSender sender = words[1].equals("console") ? server.getConsoleSender() : player(words[1]);
                String[] command = line.split(" ", 3)[2].split(" ", -1);
                PluginCommand pluginCommand = server.getPluginCommand(command[0]);
                server.print("[tab] " + (pluginCommand == null ? List.of()
                        : pluginCommand.tabComplete(sender, command[0], Arrays.copyOfRange(command, 1, command.length))));
            } else if (words.length > 1 && ACTIONS.contains(words[1]) && server.getPlayerExact(words[0]) != null) {
                act(player(words[0]), words);
            } else if (!words[0].isEmpty()) {
                server.dispatchCommand(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
        scheduler.settle();
    }

    /** Disables the plugin and stops the scheduler's threads. */
    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
        scheduler.settle();
        scheduler.shutdown();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("Jugador no conectado: " + name);
        }
        return player;
    }

    /** A slash runs a command unless its event is cancelled; other text is chat, off the main thread. */
    private void type(Player player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                server.dispatchCommand(player, text.substring(1));
            }
            return;
        }
        scheduler.runTaskAsynchronously(plugin, () -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                server.getOnlinePlayers().forEach(online -> online.sendMessage("<" + player.getName() + "> " + text));
            }
        });
    }

    private void act(Player player, String[] words) {
        Event event = switch (words[1]) {
            case "move" -> new PlayerMoveEvent(player, player.getLocation(), new Location(server.getWorld("world"),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                    player.getLocation().getYaw(), player.getLocation().getPitch()));
            case "break" -> new BlockBreakEvent(player);
            case "place" -> new BlockPlaceEvent(player);
            case "interact" -> new PlayerInteractEvent(player);
            case "interactentity" -> new PlayerInteractEntityEvent(player);
            case "drop" -> new PlayerDropItemEvent(player);
            case "damage" -> new EntityDamageEvent(player);
            case "open" -> new InventoryOpenEvent(player);
            case "click" -> new InventoryClickEvent(player);
            case "drag" -> new InventoryDragEvent(player);
            case "hunger" -> new FoodLevelChangeEvent(player);
            default -> new EntityDamageByEntityEvent(player, player(words[2]));
        };
        server.getPluginManager().callEvent(event);
        if (event instanceof PlayerMoveEvent move) {
            if (!move.isCancelled()) {
                // Only this line moves the player, so a cancelled move leaves the location
                // untouched, where Paper instead teleports the player back to getFrom.
                player.setLocation(move.getTo());
            }
            server.print("[" + player.getName() + "] posición: " + player.getLocation());
        } else {
            server.print("[" + player.getName() + "] " + words[1] + ": " + (event.isCancelled() ? "cancelado" : "permitido"));
        }
    }
}
