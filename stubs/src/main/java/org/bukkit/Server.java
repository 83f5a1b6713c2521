// Stand-in for a Minecraft server, which is not served here: it loads the plug-in named by plugin.yml on the
// class path, holds its commands, permissions, worlds and players, and prints what they are sent.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private PluginDescriptionFile description;
    private JavaPlugin plugin;

    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console < " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        // PlaceholderAPI's stand-in counts as installed.
        pluginManager.addPlugin(() -> "PlaceholderAPI");
    }

    /** Creates the main class of plugin.yml, registers its commands and enables it. */
    public void enable() throws ReflectiveOperationException {
        description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand()));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
    }

    public void disable() {
        plugin.onDisable();
    }

    public void print(String line) {
        out.println(ChatColor.stripColor(line));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /**
     * An unknown name creates a new world here, while Bukkit's getWorld returns null for a world
     * that is not loaded.
     */
    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /**
     * Only an exact name, ignoring case, is found here. Bukkit's getPlayer also falls back to an
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /** The default of a permission in plugin.yml (true, false or op); ops alone hold one it doesn't name. */
    public boolean hasDefaultPermission(String permission, boolean op) {
        Map<String, Object> entry = description.getPermissions().get(permission);
        Object value = entry == null ? "op" : entry.get("default");
        return "op".equals(String.valueOf(value)) ? op : Boolean.parseBoolean(String.valueOf(value));
    }

    public Location getSpawn() {
        return new Location(getWorld("world"), 0, 64, 0, 0, 0);
    }

    public Player join(String name, boolean op, Map<String, Boolean> permissions) {
        Player player = new Player(this, name, op, permissions, getSpawn());
        players.put(name.toLowerCase(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
        player.setOnline(false);
    }

    public void dispatchCommand(CommandSender sender, String label, String[] args) {
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            // The executor's return value is ignored here, while Bukkit sends the command's usage
            // message when it returns false.
            command.getExecutor().onCommand(sender, command, label, args);
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        PluginCommand command = commands.get(label.toLowerCase());
        // Without a completer this gives an empty list, while Bukkit then suggests matching names
        // of online players.
        return command != null && command.getExecutor() instanceof TabCompleter completer
                ? completer.onTabComplete(sender, command, label, args) : List.of();
    }
}
