// The stand-in server's console (the start): starts the plug-in of plugin.yml in the server folder given as
// the only argument, then takes one line of standard input per action (README lists them).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

import me.clip.placeholderapi.PlaceholderAPI;

public class Console {
    private final Server server;

    public Console(File folder, PrintStream out) throws ReflectiveOperationException {
        server = new Server(folder, out);
        server.enable();
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Console console = new Console(new File(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = in.readLine();
        } while (console.run(line == null ? "stop" : line));
    }

    /** Carries out one line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    server.disable();
                    return false;
                }
                case "join" -> join(words);
                case "tab" -> server.print(words[1] + " tab " + server.tabComplete(sender(words[1]),
                        words[2].substring(1), words.length > 3 ? rest(words, 3) : new String[] {""}));
                case "tp" -> player(words[1]).teleport(
                        location(server.getWorld(words[2]), words, 3, player(words[1]).getLocation()),
                        words.length > 6 ? TeleportCause.valueOf(words[6]) : TeleportCause.COMMAND);
                case "move" -> move(player(words[1]), words);
                case "damage" -> damage(player(words[1]), DamageCause.valueOf(words[2]));
                case "die" -> die(player(words[1]), DamageCause.valueOf(words[2]));
                case "quit" -> server.quit(player(words[1]));
                case "where" -> {
                    Location at = player(words[1]).getLocation();
                    server.print(words[1] + " at " + at.getWorld().getName() + " " + number(at.getX()) + " "
                            + number(at.getY()) + " " + number(at.getZ()));
                }
                case "papi" -> server.print(words[1] + " papi " + PlaceholderAPI.setPlaceholders(player(words[1]),
                        line.trim().split("\\s+", 3)[2]));
                case "wait" -> {
                    // The ticks run back to back, so "wait 2.5" runs 50 scheduler ticks (2.5 × 20)
                    // with no real time passing, unlike a Bukkit server, which spaces its 20 ticks
                    // a second in real time.
                    for (long tick = Math.round(Double.parseDouble(words[1]) * 20); tick > 0; tick--) {
                        server.getScheduler().tick();
                    }
                }
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) {
                        throw new IllegalArgumentException("unknown action: " + line);
                    }
                    server.dispatchCommand(sender(words[0]), words[1].substring(1), rest(words, 2));
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("error: " + e.getMessage());
        } catch (RuntimeException e) {
            server.print("error: " + e);
            e.printStackTrace();
        }
        return true;
    }

    /** join NAME [op] [PERMISSION...]: a permission written -PERMISSION is denied. */
    private void join(String[] words) {
        boolean op = words.length > 2 && words[2].equals("op");
        Map<String, Boolean> permissions = new LinkedHashMap<>();
        for (String permission : rest(words, op ? 3 : 2)) {
            permissions.put(permission.replaceFirst("^-", ""), !permission.startsWith("-"));
        }
        server.join(words[1], op, permissions);
    }

    private void move(Player player, String[] words) {
        Location from = player.getLocation();
        Location to = location(from.getWorld(), words, 2, from);
        if (words.length > 6) {
            to = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(), Float.parseFloat(words[5]),
                    Float.parseFloat(words[6]));
        }
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.setLocation(to);
        }
    }

    private void damage(Player player, DamageCause cause) {
        EntityDamageEvent event = new EntityDamageEvent(player, cause);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.setLastDamageCause(event);
        }
        server.print(player.getName() + " damage " + cause + (event.isCancelled() ? " cancelled" : " taken"));
    }

    /**
     * Only PlayerDeathEvent is called, and the player is put at spawn at once; a Bukkit server
     * instead keeps the player dead until respawn and then calls PlayerRespawnEvent.
     */
    private void die(Player player, DamageCause cause) {
        player.setLastDamageCause(new EntityDamageEvent(player, cause));
        server.getPluginManager().callEvent(new PlayerDeathEvent(player));
        player.setLocation(server.getSpawn());
    }

    /** X Y Z from the words at index x on, facing as the player does. */
    private static Location location(World world, String[] words, int x, Location from) {
        return new Location(world, Double.parseDouble(words[x]), Double.parseDouble(words[x + 1]),
                Double.parseDouble(words[x + 2]), from.getYaw(), from.getPitch());
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : player(name);
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static String[] rest(String[] words, int from) {
        return Arrays.copyOfRange(words, Math.min(from, words.length), words.length);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
