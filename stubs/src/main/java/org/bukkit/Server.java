/*
 * A concrete class where Bukkit has an interface, adding join, quit and print, which fire events
 * and write to one shared output.
 */
package org.bukkit;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper server: one world, the online players, the console, the plugin's
 * commands, and one output that prints everything that players and the console are sent.
 */
public final class Server {

    private final PrintStream out;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final World world = new World("world");
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public Server(PrintStream out, BukkitScheduler scheduler) {
        this.out = out;
        this.scheduler = scheduler;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public World getWorld(String name) {
        // Only the one world named "world" is found, and any other name gives null.
        return world.getName().equals(name) ? world : null;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public void register(PluginCommand command) {
        commands.put(command.getName(), command);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Comando desconocido: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void join(Player player) {
        players.add(player);
        print("[" + player.getName() + "] entra desde " + player.getAddress().getAddress().getHostAddress());
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        if (players.remove(player)) {
            print("[" + player.getName() + "] sale");
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /** Prints one line, with legacy section colour codes shown as & codes. */
    public void print(String line) {
        synchronized (out) {
            // Section signs become '&', so colour codes show as &6 and the like in the output.
            out.println(line.replace('§', '&'));
        }
    }
}
