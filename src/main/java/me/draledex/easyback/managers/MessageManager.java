package me.draledex.easyback.managers;

import java.util.List;
import java.util.stream.Collectors;

import me.draledex.easyback.Easyback;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads the texts under messages: in config.yml and sends them with the prefix, & colour codes
 * translated.
 */
public class MessageManager {
    private final Easyback plugin;
    private FileConfiguration config;
    
    public MessageManager(Easyback plugin) {
        this.plugin = plugin;
        reload();
    }
    
    /**
     * ConfigManager holds a new configuration after each reload, so it is taken again here.
     */
    public void reload() {
        this.config = plugin.getConfigManager().getConfig();
    }
    
    /**
     * As written, with its & codes untranslated.
     */
    public String getPrefix() {
        return config.getString("messages.prefix");
    }
    
    public String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
    
    public String getMessage(String key) {
        return colorize(getPrefix() + config.getString("messages." + key));
    }
    
    public void sendConfigMessage(Player player, String key) {
        player.sendMessage(getMessage(key));
    }
    
    /**
     * Replaces %name% in the message with the value, such as %time% with seconds.
     */
    public void sendConfigMessage(Player player, String key, String name, int value) {
        player.sendMessage(getMessage(key).replace("%" + name + "%", String.valueOf(value)));
    }
    
    public void sendMessages(Player player, List<String> messages) {
        messages.forEach(player::sendMessage);
    }
    
    public List<String> getDeathMessages(Player player) {
        return plugin.getConfigManager().getDeathMessages().stream()
                .map(message -> colorize(message.replace("%player%", player.getName())))
                .collect(Collectors.toList());
    }
}
