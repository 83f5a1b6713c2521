/*
 * Handles /easyback and its tab completion. "reload" needs easyback.admin and calls the plugin's
 * reload. "help" needs easyback.help or easyback.use and prints a help list built from the message
 * prefix. Any other input prints a short usage box. Players get configured messages where one
 * exists, while the console gets fixed colour-coded text.
 */
package me.draledex.easyback.commands;

import java.util.ArrayList;
import java.util.List;

import me.draledex.easyback.Easyback;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public class EasybackCommand implements CommandExecutor, TabCompleter {

    private final Easyback plugin;

    public EasybackCommand(Easyback plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handle the reload subcommand
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            // The permission is checked before reload is called, so a refused sender causes no
            // reload at all.
            if (!sender.hasPermission("easyback.admin")) {
                // sendConfigMessage takes a Player, so console senders fall back to a fixed
                // string.
                if (sender instanceof Player) {
                    plugin.getMessageManager().sendConfigMessage((Player) sender, "no-permission");
                } else {
                    sender.sendMessage("§cYou don't have permission to use this command.");
                }
                return true;
            }

            // Matched whenever the first argument is reload, whatever follows, so "reload x" also
            // reloads.
            plugin.reload();

            if (sender instanceof Player) {
                plugin.getMessageManager().sendConfigMessage((Player) sender, "config-reloaded");
            } else {
                sender.sendMessage("§aConfiguration reloaded successfully.");
            }
            return true;
        }

        // Handle help command explicitly
        if (args.length == 1 && args[0].equalsIgnoreCase("help")) {
            if (!sender.hasPermission("easyback.help") && !sender.hasPermission("easyback.use")) {
                // getMessage is used here for any sender, unlike the reload branch, which splits
                // players from the console.
                sender.sendMessage(plugin.getMessageManager().getMessage("no-permission"));
                return true;
            }

            sendHelpMessage(sender);
            return true;
        }

        // No subcommand specified or unknown subcommand
        sender.sendMessage("§8§m-----------------§r §b§lEasyBack §8§m-----------------");
        sender.sendMessage("§e/back §7- Return to your last location");

        if (sender.hasPermission("easyback.admin")) {
            sender.sendMessage("§e/easyback reload §7- Reload the plugin configuration");
        }

        sender.sendMessage("§8§m------------------------------------------------");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Only the first argument is completed; for later ones the list stays empty.
        if (args.length == 1) {
            if (sender.hasPermission("easyback.admin")) {
                completions.add("reload");
            }

            if (sender.hasPermission("easyback.back.others")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            }

            if (sender.hasPermission("easyback.help") || sender.hasPermission("easyback.use")) {
                completions.add("help");
            }

            // Keeps the candidates that start with what was typed, ignoring case; for example,
            // "Re" keeps "reload" and any player name beginning with re.
            return StringUtil.copyPartialMatches(args[0], completions, new ArrayList<>());
        }

        return completions;
    }

    /**
     * Translates & colour codes on each line, and puts the configured prefix in the header. The
     * admin and others lines appear only for senders holding those permissions.
     */
    private void sendHelpMessage(CommandSender sender) {
        String prefix = plugin.getMessageManager().getPrefix();

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8&m-----&r " + prefix + " &8&m-----"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/back &7- Return to your previous location"));

        if (sender.hasPermission("easyback.admin")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/back reload &7- Reload the plugin configuration"));
        }

        if (sender.hasPermission("easyback.back.others")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/back <player> &7- Teleport another player to their last location"));
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/back help &7- Show this help message"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8&m-------------------------"));
    }
}
