/*
 * Starts and stops the plugin. On enable it builds the configuration, message and location
 * managers, in that order, and hands itself to the commands, the player listener and, if
 * PlaceholderAPI is loaded, the placeholder expansion. It then starts two repeating background
 * cleanups of the location manager's data. The managers are shared through the getters, and a
 * static instance is shared through getInstance. On disable it saves every stored location, and
 * reload refreshes the three managers in creation order.
 */
package me.draledex.easyback;

import java.util.logging.Level;

import me.draledex.easyback.commands.BackCommand;
import me.draledex.easyback.commands.EasybackCommand;
import me.draledex.easyback.listeners.PlayerListener;
import me.draledex.easyback.managers.ConfigManager;
import me.draledex.easyback.managers.LocationManager;
import me.draledex.easyback.managers.MessageManager;
import me.draledex.easyback.placeholders.EasybackPlaceholders;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Easyback extends JavaPlugin {

    /**
     * Null until onEnable runs; onEnable assigns it and nothing clears it.
     */
    private static Easyback instance;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private LocationManager locationManager;

    @Override
    public void onEnable() {
        // Assigned before any manager or command is constructed, so getInstance already returns
        // this plugin while they are being built.
        instance = this;

        // Initialize managers
        configManager = new ConfigManager(this);
        // Built after configManager is assigned, so debug calls from here on can read the debug
        // flag instead of being dropped.
        messageManager = new MessageManager(this);
        locationManager = new LocationManager(this);

        // Register commands
        getCommand("back").setExecutor(new BackCommand(this));
        getCommand("easyback").setExecutor(new EasybackCommand(this));

        // Register listeners
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Register placeholders if PlaceholderAPI is available
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            debug("PlaceholderAPI found! Registering placeholders...");
            // This line runs only when the PlaceholderAPI plugin is loaded, so servers without it
            // never touch the expansion class.
            new EasybackPlaceholders(this).register();
        }

        // Schedule regular cleanup tasks
        scheduleCleanupTasks();

        // Log successful enablement with debug information
        debug("Plugin configuration loaded with settings:");
        // These values are read straight from the raw configuration rather than through manager
        // getters. A missing key therefore logs as 0, false or null.
        debug("- Default cooldown: " + configManager.getConfig().getInt("default-cooldown") + " seconds");
        debug("- Default warmup: " + configManager.getConfig().getInt("default-warmup") + " seconds");
        debug("- Death only mode: " + configManager.getConfig().getBoolean("death-only"));
        debug("- Cancel on move: " + configManager.getConfig().getBoolean("cancel-on-move"));
        debug("- Warmup message type: " + configManager.getConfig().getString("warmup-message-type"));

        getLogger().info("EasyBack has been enabled!");
    }

    @Override
    public void onDisable() {
        debug("Saving all player locations before shutdown...");
        // Flushes the location manager's data on shutdown; the cleanup timers started in onEnable
        // are not involved here.
        locationManager.saveAllLocations();
        getLogger().info("EasyBack has been disabled!");
    }

    /**
     * Refreshes configuration first, then messages, then locations, matching the order the
     * managers were created in onEnable.
     */
    public void reload() {
        debug("Reloading plugin configuration...");
        configManager.reloadConfig();
        messageManager.reload();
        locationManager.reload();
        debug("Plugin configuration reloaded successfully.");
    }

    public static Easyback getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Logs debug messages only if debug mode is enabled
     *
     * @param message The message to log
     */
    public void debug(String message) {
        // The null check means any debug call made before configManager is assigned is silently
        // dropped rather than failing.
        if (configManager != null && configManager.isDebugEnabled()) {
            getLogger().log(Level.INFO, "[Debug] " + message);
        }
    }

    /**
     * Schedules periodic cleanup tasks
     */
    private void scheduleCleanupTasks() {
        // Schedule cleanup for every 5 minutes (6000 ticks)
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Runs on a scheduler worker thread rather than the server thread, every 6000 ticks;
            // at 20 ticks per second that is every 300 seconds.
            int count = locationManager.cleanupExpiredCooldowns();
            if (count > 0) {
                debug("Cleaned up " + count + " expired cooldowns");
            }
        }, 6000L, 6000L);

        // Schedule more extended cleanup for every 30 minutes (36000 ticks)
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Also runs off the server thread, every 36000 ticks, which is every 1800 seconds at
            // 20 ticks per second. It shares locationManager with the 5-minute task.
            int count = locationManager.cleanupExpiredLocations();
            if (count > 0) {
                debug("Cleaned up " + count + " expired player locations");
            }
        }, 36000L, 36000L);

        debug("Scheduled periodic cleanup tasks");
    }
}
