/*
 * Keeps each player's latest /back destination, cooldown end time and pending warmup task id in
 * memory, keyed by UUID. Destinations are persisted to locations.yml: loading drops entries older
 * than the configured expiry, and saving rewrites the whole players section from memory. Callers
 * write through setPlayerLocation and setCooldown, read through the getters, and may call the two
 * cleanup methods, which remove expired entries and return how many were removed. Cooldowns and
 * warmup tasks live only in memory and are not written to the file.
 */
package me.draledex.easyback.managers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.draledex.easyback.Easyback;
import me.draledex.easyback.data.PlayerLocation;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public class LocationManager {
    private final Easyback plugin;
    /**
     * One entry per player; each new save replaces the previous one.
     */
    private final Map<UUID, PlayerLocation> playerLocations = new ConcurrentHashMap<>();
    /**
     * Cooldown end times in epoch milliseconds.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Scheduler task ids of pending warmups; a player with no entry is reported as -1.
     */
    private final Map<UUID, Integer> warmupTasks = new HashMap<>();
    private File locationsFile;
    private FileConfiguration locationsConfig;
    
    public LocationManager(Easyback plugin) {
        this.plugin = plugin;
        // The file must be loaded first because loadLocations reads locationsConfig.
        loadLocationsFile();
        loadLocations();
    }
    
    public void reload() {
        plugin.debug("Reloading location manager");
        // Saving before reloading keeps the in-memory entries, since loadLocations clears the map
        // and refills it only from the file; the reload also reapplies the current expiry setting.
        saveAllLocations();
        loadLocationsFile();
        loadLocations();
    }
    
    private void loadLocationsFile() {
        // The File object is created once and reused across reloads.
        if (locationsFile == null) {
            locationsFile = new File(plugin.getDataFolder(), "locations.yml");
        }
        
        if (!locationsFile.exists()) {
            try {
                locationsFile.getParentFile().mkdirs();
                locationsFile.createNewFile();
                plugin.debug("Created new locations.yml file");
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create locations.yml!");
                e.printStackTrace();
            }
        }
        
        // Reached even when creating the file failed.
        locationsConfig = YamlConfiguration.loadConfiguration(locationsFile);
        plugin.debug("Loaded locations.yml file");
    }
    
    private void loadLocations() {
        playerLocations.clear();
        
        if (locationsConfig.contains("players")) {
            plugin.debug("Loading player locations from file");
            int loadedCount = 0;
            int expiredCount = 0;
            
            for (String uuidString : locationsConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    String path = "players." + uuidString + ".";
                    
                    // Player keys without a location entry are skipped and not counted as loaded
                    // or expired.
                    if (locationsConfig.contains(path + "location")) {
                        Location location = locationsConfig.getLocation(path + "location");
                        boolean isDeath = locationsConfig.getBoolean(path + "isDeath", false);
                        // A missing timestamp defaults to the load time, so such an entry does not
                        // expire at this load.
                        long timestamp = locationsConfig.getLong(path + "timestamp", System.currentTimeMillis());
                        
                        DamageCause deathCause = null;
                        if (locationsConfig.contains(path + "deathCause")) {
                            try {
                                deathCause = DamageCause.valueOf(locationsConfig.getString(path + "deathCause"));
                            } catch (IllegalArgumentException e) {
                                plugin.debug("Invalid death cause for player " + uuidString + ": " + 
                                    locationsConfig.getString(path + "deathCause"));
                            }
                        }
                        
                        PlayerLocation playerLocation = new PlayerLocation(
                                location,
                                isDeath,
                                timestamp,
                                deathCause
                        );
                        
                        int expireTime = plugin.getConfigManager().getDataExpireTime();
                        if (expireTime > 0) {
                            // Minutes to milliseconds: the default 60 gives 3,600,000 ms, so an
                            // entry saved more than an hour ago is skipped.
                            long expireMillis = expireTime * 60 * 1000L;
                            if (System.currentTimeMillis() - timestamp > expireMillis) {
                                plugin.debug("Location for player " + uuidString + " has expired, skipping");
                                expiredCount++;
                                continue;
                            }
                        }
                        
                        playerLocations.put(uuid, playerLocation);
                        loadedCount++;
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in locations.yml: " + uuidString);
                    plugin.debug("Skipping invalid UUID in locations.yml: " + uuidString);
                }
            }
            
            plugin.debug("Loaded " + loadedCount + " player locations, skipped " + expiredCount + " expired locations");
        } else {
            plugin.debug("No player locations found in file");
        }
    }
    
    public void saveAllLocations() {
        if (locationsConfig == null || locationsFile == null) {
            plugin.debug("Cannot save locations: config or file is null");
            return;
        }
        
        plugin.debug("Saving " + playerLocations.size() + " player locations to file");
        // Clearing the section first drops players no longer held in memory, such as entries
        // removed by cleanup.
        locationsConfig.set("players", null);
        
        for (Map.Entry<UUID, PlayerLocation> entry : playerLocations.entrySet()) {
            String path = "players." + entry.getKey().toString() + ".";
            PlayerLocation playerLocation = entry.getValue();
            
            locationsConfig.set(path + "location", playerLocation.getLocation());
            locationsConfig.set(path + "isDeath", playerLocation.isDeath());
            locationsConfig.set(path + "timestamp", playerLocation.getTimestamp());
            
            // The key is left out when there is no cause, which loadLocations reads back as null.
            if (playerLocation.getDeathCause() != null) {
                locationsConfig.set(path + "deathCause", playerLocation.getDeathCause().name());
            }
        }
        
        try {
            locationsConfig.save(locationsFile);
            plugin.debug("Successfully saved locations to file");
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save locations.yml!");
            plugin.debug("Failed to save locations: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public void setPlayerLocation(Player player, Location location, boolean isDeath, DamageCause deathCause) {
        if (player == null || location == null) {
            return;
        }
        
        // Non-death locations are refused in death-only mode, while death locations pass this
        // check.
        if (plugin.getConfigManager().isDeathOnly() && !isDeath) {
            plugin.debug("Death-only mode is enabled, not saving teleport location for " + player.getName());
            return;
        }
        
        // Timestamped with the current time, which the expiry checks compare against.
        PlayerLocation playerLocation = new PlayerLocation(
                location,
                isDeath,
                System.currentTimeMillis(),
                deathCause
        );
        
        playerLocations.put(player.getUniqueId(), playerLocation);
        plugin.debug("Saved " + (isDeath ? "death" : "teleport") + " location for " + player.getName() + 
            " in world " + location.getWorld().getName() + 
            " at [" + location.getX() + ", " + location.getY() + ", " + location.getZ() + "]" +
            (deathCause != null ? " (Cause: " + deathCause.name() + ")" : ""));
    }
    
    public PlayerLocation getPlayerLocation(Player player) {
        if (player == null) {
            return null;
        }
        
        PlayerLocation loc = playerLocations.get(player.getUniqueId());
        if (loc == null) {
            plugin.debug("No saved location found for player " + player.getName());
        } else {
            plugin.debug("Retrieved " + (loc.isDeath() ? "death" : "teleport") + " location for " + player.getName());
        }
        return loc;
    }
    
    public void setCooldown(Player player, int seconds) {
        if (player == null) {
            return;
        }
        
        // Zero or negative seconds clear the cooldown instead of storing an end time that has
        // already passed.
        if (seconds <= 0) {
            cooldowns.remove(player.getUniqueId());
            plugin.debug("Removed cooldown for player " + player.getName());
            return;
        }
        
        // The 1000L literal makes the product a long, so 90 seconds becomes now plus 90,000 ms.
        long endTime = System.currentTimeMillis() + (seconds * 1000L);
        cooldowns.put(player.getUniqueId(), endTime);
        plugin.debug("Set cooldown of " + seconds + " seconds for player " + player.getName() + 
            " (until " + new Date(endTime) + ")");
    }
    
    public int getRemainingCooldown(Player player) {
        if (player == null) {
            return 0;
        }
        
        // Bypass holders get 0 even when an end time is stored, and that entry is left in place.
        if (player.hasPermission("easyback.bypass")) {
            plugin.debug("Player " + player.getName() + " has bypass permission, ignoring cooldown");
            return 0;
        }
        
        Long endTime = cooldowns.get(player.getUniqueId());
        if (endTime == null) {
            plugin.debug("No cooldown found for player " + player.getName());
            return 0;
        }
        
        long remainingMillis = endTime - System.currentTimeMillis();
        // Expired entries are also removed here as they are found, besides in
        // cleanupExpiredCooldowns.
        if (remainingMillis <= 0) {
            cooldowns.remove(player.getUniqueId());
            plugin.debug("Cooldown expired for player " + player.getName());
            return 0;
        }
        
        // Rounds partial seconds up: 1,500 ms left reports 2 and 1 ms reports 1, so a positive
        // remainder never shows as 0.
        return (int) Math.ceil(remainingMillis / 1000.0);
    }
    
    public boolean hasCooldown(Player player) {
        // Inherits the bypass and expiry handling of getRemainingCooldown.
        return getRemainingCooldown(player) > 0;
    }
    
    public void setWarmupTask(Player player, int taskId) {
        if (player == null) {
            return;
        }
        
        warmupTasks.put(player.getUniqueId(), taskId);
        plugin.debug("Set warmup task " + taskId + " for player " + player.getName());
    }
    
    public int getWarmupTask(Player player) {
        if (player == null) {
            return -1;
        }
        
        // -1 marks no pending warmup, and hasWarmupTask relies on this value.
        return warmupTasks.getOrDefault(player.getUniqueId(), -1);
    }
    
    public void removeWarmupTask(Player player) {
        if (player == null) {
            return;
        }
        
        // remove returns null when no task was stored, in which case nothing is logged.
        Integer taskId = warmupTasks.remove(player.getUniqueId());
        if (taskId != null) {
            plugin.debug("Removed warmup task " + taskId + " for player " + player.getName());
        }
    }
    
    public boolean hasWarmupTask(Player player) {
        return getWarmupTask(player) != -1;
    }
    
    public int cleanupExpiredCooldowns() {
        int count = 0;
        long currentTime = System.currentTimeMillis();
        
        // ConcurrentHashMap allows removal during this iteration without a
        // ConcurrentModificationException.
        for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
            // An end time equal to now counts as expired, matching getRemainingCooldown's <= 0
            // check.
            if (entry.getValue() <= currentTime) {
                cooldowns.remove(entry.getKey());
                count++;
            }
        }
        
        if (count > 0) {
            plugin.debug("Cleaned up " + count + " expired cooldowns");
        }
        
        return count;
    }
    
    public int cleanupExpiredLocations() {
        int count = 0;
        int expireTime = plugin.getConfigManager().getDataExpireTime();
        
        // With expiry disabled nothing is removed and 0 is returned.
        if (expireTime > 0) {
            long expireMillis = expireTime * 60 * 1000L;
            long currentTime = System.currentTimeMillis();
            
            for (Map.Entry<UUID, PlayerLocation> entry : playerLocations.entrySet()) {
                // Same expiry rule as loading: only entries strictly older than the limit are
                // removed.
                if (currentTime - entry.getValue().getTimestamp() > expireMillis) {
                    playerLocations.remove(entry.getKey());
                    count++;
                }
            }
            
            if (count > 0) {
                plugin.debug("Cleaned up " + count + " expired player locations");
            }
        }
        
        return count;
    }
}
