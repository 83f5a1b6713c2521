/*
 * Resolves PlaceholderAPI placeholders for a player from the plugin's saved-location data and back
 * cooldown. onPlaceholderRequest compares the identifier against fixed strings and asks the
 * location manager afresh on each request, so results follow the current state. The cooldown
 * placeholder is written out in words. The availability placeholder picks a configured message and
 * fills nested easyback tokens by calling the same method again. The location placeholders give
 * block coordinates or the world name, or an empty string when no location is stored.
 */
package me.draledex.easyback.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.draledex.easyback.Easyback;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class EasybackPlaceholders extends PlaceholderExpansion {

    /**
     * Supplies the version, the config and the location manager; it is read on every request
     * rather than cached.
     */
    private final Easyback plugin;

    public EasybackPlaceholders(Easyback plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        // PlaceholderAPI uses this as the prefix, so tokens are written as %easyback_cooldown%,
        // %easyback_location_x% and so on.
        return "easyback";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "example-author";
    }

    @NotNull
    @Override
    public String getVersion() {
        // Reported version follows the loaded plugin's description, so it changes with the plugin.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // This expansion needs to persist through /papi reload
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // Every identifier below needs per-player data, so an offline or absent player resolves to
        // an empty string.
        if (player == null) return ""; // Without a player there is nothing to resolve
        // This is where we handle specific placeholders
        if (identifier.equals("cooldown")) {
            // Get the remaining cooldown
            int totalSeconds = plugin.getLocationManager().getRemainingCooldown(player);

            // If no cooldown remains, return "now"
            if (totalSeconds <= 0) {
                // Zero and negative remaining cooldowns both count as ready.
                return "now";
            }

            // Calculate hours, minutes, and seconds
            StringBuilder formattedTime = new StringBuilder();
            // Example: 3725 seconds gives 3725/3600 = 1 hour, (3725%3600)/60 = 125/60 = 2 minutes
            // and 3725%60 = 5 seconds, formatted as "1 hour 2 minutes 5 seconds".
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            // Format hours if greater than 0
            if (hours > 0) {
                formattedTime.append(hours).append(hours == 1 ? " hour" : " hours");
                // A space is added only when a later unit will follow, so 3600 seconds gives "1
                // hour" with no trailing space.
                if (minutes > 0 || seconds > 0) {
                    formattedTime.append(" ");
                }
            }

            // Format minutes if greater than 0
            if (minutes > 0) {
                // Example: 90 seconds gives "1 minute 30 seconds", and 120 seconds gives "2
                // minutes".
                formattedTime.append(minutes).append(minutes == 1 ? " minute" : " minutes");
                if (seconds > 0) {
                    formattedTime.append(" ");
                }
            }

            // Format seconds if greater than 0 or if both hours and minutes are 0
            if (seconds > 0 || (hours == 0 && minutes == 0)) {
                formattedTime.append(seconds).append(seconds == 1 ? " second" : " seconds");
            }

            return formattedTime.toString();
        }

        if (identifier.equals("availability")) {
            // Get the remaining cooldown
            int totalSeconds = plugin.getLocationManager().getRemainingCooldown(player);
            String configMessage;

            // If no cooldown, use "available" message
            if (totalSeconds <= 0) {
                // The config key depends on whether the cooldown is over, and the second argument
                // is used when the key is missing. Colour codes such as &a are returned as they
                // stand and are not translated here.
                configMessage = plugin.getConfig().getString("back-availability.available", "&aAvailable to use");
            } else {
                // If on cooldown, use "cooldown" message
                configMessage = plugin.getConfig().getString("back-availability.cooldown", "&cAvailable in %easyback_cooldown%");
            }

            // Replace placeholders within the message
            if (configMessage.contains("%easyback_cooldown%")) {
                // Nested tokens are filled by calling this method with the bare identifier. None
                // of those branches calls back into availability, so the recursion stops after one
                // level.
                configMessage = configMessage.replace("%easyback_cooldown%", onPlaceholderRequest(player, "cooldown"));
            }
            if (configMessage.contains("%easyback_has_location%")) {
                configMessage = configMessage.replace("%easyback_has_location%", onPlaceholderRequest(player, "has_location"));
            }
            if (configMessage.contains("%easyback_is_death_location%")) {
                configMessage = configMessage.replace("%easyback_is_death_location%", onPlaceholderRequest(player, "is_death_location"));
            }

            return configMessage;
        }

        if (identifier.equals("has_location")) {
            // Returns "true" or "false" depending on whether the location manager holds a saved
            // location for this player.
            return String.valueOf(plugin.getLocationManager().getPlayerLocation(player) != null);
        }

        if (identifier.equals("is_death_location")) {
            // A player with no saved location reports "false" rather than an empty string.
            if (plugin.getLocationManager().getPlayerLocation(player) != null) {
                return String.valueOf(plugin.getLocationManager().getPlayerLocation(player).isDeath());
            } else {
                return "false";
            }
        }

        if (identifier.equals("location_x")) {
            if (plugin.getLocationManager().getPlayerLocation(player) != null) {
                org.bukkit.Location loc = plugin.getLocationManager().getPlayerLocation(player).getLocation();
                // Block coordinates are whole numbers, so the stored position is floored to the
                // block that contains it.
                return String.valueOf(loc.getBlockX());
            } else {
                return "";
            }
        }

        if (identifier.equals("location_y")) {
            if (plugin.getLocationManager().getPlayerLocation(player) != null) {
                org.bukkit.Location loc = plugin.getLocationManager().getPlayerLocation(player).getLocation();
                return String.valueOf(loc.getBlockY());
            } else {
                return "";
            }
        }

        if (identifier.equals("location_z")) {
            if (plugin.getLocationManager().getPlayerLocation(player) != null) {
                org.bukkit.Location loc = plugin.getLocationManager().getPlayerLocation(player).getLocation();
                return String.valueOf(loc.getBlockZ());
            } else {
                return "";
            }
        }

        if (identifier.equals("location_coords")) {
            if (plugin.getLocationManager().getPlayerLocation(player) != null) {
                org.bukkit.Location loc = plugin.getLocationManager().getPlayerLocation(player).getLocation();
                // Example output for a stored location: "12, 64, -30".
                return loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
            } else {
                return "";
            }
        }

        if (identifier.equals("location_world")) {
            if (plugin.getLocationManager().getPlayerLocation(player) != null) {
                org.bukkit.Location loc = plugin.getLocationManager().getPlayerLocation(player).getLocation();
                // Uses the name of the world the stored location belongs to.
                return loc.getWorld().getName();
            } else {
                return "";
            }
        }

        // If the placeholder is invalid, return null
        return null;
    }
}
