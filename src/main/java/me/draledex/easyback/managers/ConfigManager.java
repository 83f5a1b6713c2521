/*
 * Reads plugin settings from the plugin's FileConfiguration, with a default for every key, and
 * resolves per-player cooldown and warmup seconds from permission groups. Group values are cached
 * per group name in two concurrent maps until reloadConfig swaps in a freshly read configuration
 * and clears both caches. Players with easyback.bypass get zero for both timers.
 */
package me.draledex.easyback.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.draledex.easyback.Easyback;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public class ConfigManager {
    private final Easyback plugin;
    private FileConfiguration config;
    /**
     * Maps a custom-cooldowns group key to its seconds; entries are filled lazily and cleared on
     * reload.
     */
    private final Map<String, Integer> cooldownCache = new ConcurrentHashMap<>();
    private final Map<String, Integer> warmupCache = new ConcurrentHashMap<>();
    
    public ConfigManager(Easyback plugin) {
        this.plugin = plugin;
        // saveDefaultConfig writes the bundled default file only when none exists, so getConfig
        // then reads the server's copy.
        this.plugin.saveDefaultConfig();
        this.config = plugin.getConfig();
    }
    
    public FileConfiguration getConfig() {
        return config;
    }
    
    public void reloadConfig() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        // Without clearing, group values read before the reload would keep being returned.
        cooldownCache.clear();
        warmupCache.clear();
    }
    
    public int getCooldown(Player player) {
        if (player.hasPermission("easyback.bypass")) {
            return 0;
        }
        
        ConfigurationSection customCooldowns = config.getConfigurationSection("custom-cooldowns");
        if (customCooldowns != null) {
            List<String> keys = new ArrayList<>(customCooldowns.getKeys(false));
            // Keys are scanned from last to first, so when a player holds several group
            // permissions the group listed last in the section wins; with keys vip then mvp, a
            // player holding both gets mvp's value.
            for (int i = keys.size() - 1; i >= 0; i--) {
                String group = keys.get(i);
                if (player.hasPermission("easyback.cooldown." + group)) {
                    // The value is read from the section once per group and served from the cache
                    // afterwards; a missing or non-numeric value gives getInt's 0.
                    int cooldown = cooldownCache.computeIfAbsent(group, 
                        k -> customCooldowns.getInt(group));
                    plugin.debug("Player " + player.getName() + " matched cooldown group '" + group + "' with value " + cooldown + " seconds");
                    return cooldown;
                }
            }
        }
        
        // Used when the section is absent or no group permission matches; 60 seconds if the key
        // itself is absent.
        int defaultCooldown = config.getInt("default-cooldown", 60);
        plugin.debug("No custom cooldown found for " + player.getName() + ", using default: " + defaultCooldown + " seconds");
        return defaultCooldown;
    }
    
    public int getWarmup(Player player) {
        if (player.hasPermission("easyback.bypass")) {
            return 0;
        }
        
        ConfigurationSection customWarmups = config.getConfigurationSection("custom-warmups");
        if (customWarmups != null) {
            List<String> keys = new ArrayList<>(customWarmups.getKeys(false));
            // Same last-listed-wins order as the cooldown lookup, checked against
            // easyback.warmup.<group> permissions.
            for (int i = keys.size() - 1; i >= 0; i--) {
                String group = keys.get(i);
                if (player.hasPermission("easyback.warmup." + group)) {
                    int warmup = warmupCache.computeIfAbsent(group, 
                        k -> customWarmups.getInt(group));
                    plugin.debug("Player " + player.getName() + " matched warmup group '" + group + "' with value " + warmup + " seconds");
                    return warmup;
                }
            }
        }
        
        int defaultWarmup = config.getInt("default-warmup", 5);
        plugin.debug("No custom warmup found for " + player.getName() + ", using default: " + defaultWarmup + " seconds");
        return defaultWarmup;
    }
    
    public boolean isWorldBlacklisted(String worldName) {
        List<String> blacklistedWorlds = config.getStringList("blacklist-worlds");
        // Exact, case-sensitive match against the listed world names.
        return blacklistedWorlds.contains(worldName);
    }
    
    public boolean isDeathCauseBlacklisted(DamageCause cause) {
        if (cause == null) return false;
        List<String> blacklistedCauses = config.getStringList("blacklist-death-causes");
        // Compared by enum constant name, so entries must be written like FALL or LAVA.
        return blacklistedCauses.contains(cause.name());
    }
    
    public String getWarmupMessageType() {
        return config.getString("warmup-message-type", "step");
    }
    
    public boolean isDeathOnly() {
        return config.getBoolean("death-only", false);
    }
    
    public boolean isCancelOnMove() {
        return config.getBoolean("cancel-on-move", true);
    }
    
    public boolean isCancelOnHit() {
        return config.getBoolean("cancel-on-hit", true);
    }
    
    public boolean isCancelOnCameraMove() {
        return config.getBoolean("cancel-on-camera-move", false);
    }
    
    public int getDataExpireTime() {
        // In minutes, since LocationManager multiplies it by 60,000 to get milliseconds; 0 or less
        // disables expiry there.
        return config.getInt("data-expire-time", 60);
    }
    
    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }
    
    public List<String> getDeathMessages() {
        return config.getStringList("death-messages");
    }
    
    public boolean isTpProtectionEnabled() {
        return config.getBoolean("tp-protection.enabled", false);
    }
    
    public int getTpProtectionDuration() {
        return config.getInt("tp-protection.duration", 5);
    }
}
