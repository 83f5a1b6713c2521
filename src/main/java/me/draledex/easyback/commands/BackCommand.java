package me.draledex.easyback.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.draledex.easyback.Easyback;
import me.draledex.easyback.data.PlayerLocation;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles /back for the sender, with permission, world, death-cause and cooldown checks and an
 * optional warmup. Also handles /back <player> for holders of easyback.back.others, which skips
 * those checks and sets no cooldown.
 */
public class BackCommand implements CommandExecutor, TabCompleter {

    private final Easyback plugin;
    /**
     * Player UUID to the scheduler task IDs of that player's current warmup, so all of them can be
     * cancelled together. Each new warmup replaces the list.
     */
    private final ConcurrentHashMap<UUID, List<Integer>> pendingWarmupTasks = new ConcurrentHashMap<>();

    public BackCommand(Easyback plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // Check if the player is attempting to teleport another player
        if (args.length > 0) {
            // Any first argument is taken as a target name; further arguments are ignored.
            plugin.debug("Player " + player.getName() + " is attempting to teleport another player: " + args[0]);

            // Check for admin permission
            if (!player.hasPermission("easyback.back.others")) {
                plugin.debug("Player " + player.getName() + " does not have permission easyback.back.others");
                plugin.getMessageManager().sendConfigMessage(player, "no-permission");
                return true;
            }

            // Get target player
            Player targetPlayer = Bukkit.getPlayer(args[0]);
            if (targetPlayer == null) {
                plugin.debug("Target player " + args[0] + " is not online");
                player.sendMessage(plugin.getMessageManager().colorize(
                        plugin.getMessageManager().getPrefix() + "§cPlayer " + args[0] + " is not online."));
                return true;
            }

            // Get target player's last location
            PlayerLocation targetLocation = plugin.getLocationManager().getPlayerLocation(targetPlayer);
            if (targetLocation == null) {
                plugin.debug("Target player " + targetPlayer.getName() + " does not have a location to teleport to");
                player.sendMessage(plugin.getMessageManager().colorize(
                        plugin.getMessageManager().getPrefix() + "§c" + targetPlayer.getName() + " does not have a location to teleport to."));
                return true;
            }

            // Teleport the target player
            plugin.debug("Admin " + player.getName() + " is teleporting " + targetPlayer.getName() + " to their last location");
            // The admin path applies no world blacklist, death-cause check, cooldown or warmup,
            // and leaves any warmup the target already has running.
            if (!teleportOtherPlayer(targetPlayer, targetLocation.getLocation())) {
                return true;
            }
            player.sendMessage(plugin.getMessageManager().colorize(
                    plugin.getMessageManager().getPrefix() + "§aTeleported " + targetPlayer.getName() + " to their last location."));
            return true;
        }

        // Self-teleport checks run in this order and stop at the first failure: permission,
        // blacklist of the current world, stored location, blacklisted death cause, cooldown.
        plugin.debug("Player " + player.getName() + " is attempting to teleport to their last location");

        // Check for use permission
        if (!player.hasPermission("easyback.use")) {
            plugin.debug("Player " + player.getName() + " does not have permission easyback.use");
            plugin.getMessageManager().sendConfigMessage(player, "no-permission");
            return true;
        }

        // Check if the current world is blacklisted
        if (plugin.getConfigManager().isWorldBlacklisted(player.getWorld().getName())) {
            plugin.debug("Player " + player.getName() + " is in a blacklisted world: " + player.getWorld().getName());
            plugin.getMessageManager().sendConfigMessage(player, "world-blacklisted");
            return true;
        }

        // Check if player has a location to return to
        PlayerLocation playerLocation = plugin.getLocationManager().getPlayerLocation(player);
        if (playerLocation == null) {
            plugin.debug("Player " + player.getName() + " does not have a location to teleport to");
            plugin.getMessageManager().sendConfigMessage(player, "no-location");
            return true;
        }

        // Check death cause
        if (playerLocation.isDeath() && plugin.getConfigManager().isDeathCauseBlacklisted(playerLocation.getDeathCause())) {
            // The death cause is consulted only for locations recorded at a death.
            plugin.debug("Player " + player.getName() + " has a blacklisted death cause: " + playerLocation.getDeathCause());
            plugin.getMessageManager().sendConfigMessage(player, "death-blacklisted");
            return true;
        }

        // Check cooldown
        if (plugin.getLocationManager().hasCooldown(player)) {
            // The cooldown is only read here. It is set in teleportPlayer, so it starts when the
            // teleport happens, not when the warmup starts.
            int seconds = plugin.getLocationManager().getRemainingCooldown(player);
            plugin.debug("Player " + player.getName() + " has a cooldown of " + seconds + " seconds");
            plugin.getMessageManager().sendConfigMessage(player, "command-cooldown", "time", seconds);
            return true;
        }

        // Start the teleport process
        plugin.debug("Player " + player.getName() + " passed all checks, starting teleport process");
        // The destination is fixed now; the stored location is not read again when the warmup
        // ends.
        processTeleport(player, playerLocation.getLocation());

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only provide tab completion for /back <playername> if sender may teleport others
        if (args.length == 1 && sender.hasPermission("easyback.back.others")) {
            // Case-insensitive prefix match; an empty argument matches every online player.
            String partialName = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partialName))
                    .collect(Collectors.toList());
        }

        // An empty list rather than null, so Bukkit offers no default player-name suggestions.
        return new ArrayList<>();
    }

    /**
     * Processes the teleport operation with warmup support
     *
     * @param player   The player to teleport
     * @param location The destination location
     */
    private void processTeleport(Player player, Location location) {
        // Check if player has warmup time configured
        int warmupTime = plugin.getConfigManager().getWarmup(player);
        plugin.debug("Player " + player.getName() + " has a warmup time of " + warmupTime + " seconds");

        // Cancel any existing warmup task
        if (plugin.getLocationManager().hasWarmupTask(player)) {
            plugin.debug("Player " + player.getName() + " had an existing warmup, cancelling it");
            // A new /back replaces a running warmup instead of running two side by side.
            cancelAllWarmupTasks(player);
        }

        // Handle teleport with or without warmup
        if (warmupTime <= 0) {
            plugin.debug("Player " + player.getName() + " has no warmup, teleporting immediately");
            teleportPlayer(player, location);
        } else {
            String messageType = plugin.getConfigManager().getWarmupMessageType();

            // Any value other than "step" (in any case) gives the single-message warmup.
            if (messageType.equalsIgnoreCase("step")) {
                plugin.debug("Using step-by-step warmup for player " + player.getName());
                startStepWarmup(player, location, warmupTime);
            } else {
                plugin.debug("Using single message warmup for player " + player.getName());
                plugin.getMessageManager().sendConfigMessage(player, "warmup-start", "time", warmupTime);

                // Create warmup task
                pendingWarmupTasks.put(player.getUniqueId(), new ArrayList<>());
                // Delay in ticks: a 5 s warmup is 5 * 20 = 100 ticks.
                final BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The LocationManager warmup record acts as the go-ahead flag. If it was
                    // removed meanwhile, the task does nothing.
                    if (player.isOnline() && plugin.getLocationManager().hasWarmupTask(player)) {
                        plugin.debug("Warmup completed for player " + player.getName() + ", teleporting");
                        plugin.getLocationManager().removeWarmupTask(player);
                        pendingWarmupTasks.remove(player.getUniqueId());
                        teleportPlayer(player, location);
                    }
                }, warmupTime * 20L);

                // This is safe to register after scheduling: the task runs on the main thread at
                // least 20 ticks later, so its ID is recorded first.
                plugin.getLocationManager().setWarmupTask(player, task.getTaskId());
                pendingWarmupTasks.get(player.getUniqueId()).add(task.getTaskId());
            }
        }
    }

    /**
     * Cancels all warmup tasks for a player
     *
     * @param player The player whose tasks should be cancelled
     */
    public void cancelAllWarmupTasks(Player player) {
        // Both stores are cleared. Step mode records its final teleport task only in
        // pendingWarmupTasks, so cancelling the LocationManager task alone would leave it
        // scheduled.
        UUID playerId = player.getUniqueId();

        if (plugin.getLocationManager().hasWarmupTask(player)) {
            plugin.debug("Cancelling warmup tasks for player " + player.getName());
        }

        // Cancel the main warmup task
        if (plugin.getLocationManager().hasWarmupTask(player)) {
            int taskId = plugin.getLocationManager().getWarmupTask(player);
            Bukkit.getScheduler().cancelTask(taskId);
            plugin.getLocationManager().removeWarmupTask(player);
        }

        // Cancel any pending step tasks
        if (pendingWarmupTasks.containsKey(playerId)) {
            List<Integer> taskIds = pendingWarmupTasks.get(playerId);
            for (int taskId : taskIds) {
                Bukkit.getScheduler().cancelTask(taskId);
            }
            pendingWarmupTasks.remove(playerId);
        }
    }

    /**
     * Starts a step-by-step warmup process with countdown
     */
    private void startStepWarmup(Player player, Location location, int warmupTime) {
        UUID playerId = player.getUniqueId();
        pendingWarmupTasks.put(playerId, new ArrayList<>());
        List<Integer> taskIds = pendingWarmupTasks.get(playerId);

        // A one-element array lets the repeating lambda decrement the counter.
        int[] secondsLeft = {warmupTime};

        // Runs on the next tick, then every 20 ticks. With warmupTime 3, it shows 3, 2, 1 at 0 s,
        // 1 s and 2 s, then the teleport follows at 3 s.
        BukkitTask countdownTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Check if player is still valid for teleportation
            if (!player.isOnline() || !plugin.getLocationManager().hasWarmupTask(player)) {
                return;
            }

            // Send countdown message
            if (secondsLeft[0] > 0) {
                plugin.getMessageManager().sendConfigMessage(player, "warmup-start", "time", secondsLeft[0]);
            }

            secondsLeft[0]--;

            // The check is <= 0 so that a warmup of 1 schedules the teleport on the first run.
            if (secondsLeft[0] <= 0) {
                // Schedule the actual teleport after countdown completion
                BukkitTask teleportTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // Final check for player validity and warmup task existence
                    if (player.isOnline() && plugin.getLocationManager().hasWarmupTask(player)) {
                        plugin.debug("Warmup completed for player " + player.getName() + ", teleporting");
                        plugin.getLocationManager().removeWarmupTask(player);
                        pendingWarmupTasks.remove(playerId);
                        teleportPlayer(player, location);
                    }
                }, 20L); // 1 second later for teleport

                // Register the teleport task
                taskIds.add(teleportTask.getTaskId());

                // Cancel the countdown task to prevent further execution
                Bukkit.getScheduler().cancelTask(plugin.getLocationManager().getWarmupTask(player));
            }
        }, 0L, 20L);

        // Register the countdown task
        plugin.getLocationManager().setWarmupTask(player, countdownTask.getTaskId());
        // A delay of 0 still means the next tick, so both IDs are recorded before the first run.
        taskIds.add(countdownTask.getTaskId());
    }

    /**
     * Teleports the player, then applies protection and cooldown
     */
    private void teleportPlayer(Player player, Location location) {
        // Set metadata to indicate this is a plugin teleport
        player.setMetadata("easyback_teleport", new FixedMetadataValue(plugin, true));

        // The easyback_teleport marker is set before teleport() so it is already present while the
        // teleport is processed, and removed after it so later teleports are recorded again.
        boolean teleported = player.teleport(location);
        player.removeMetadata("easyback_teleport", plugin);
        // A teleport cancelled by another plugin or the server gets no protection, cooldown or message.
        if (!teleported) {
            return;
        }

        // Apply TP protection if enabled
        if (plugin.getConfigManager().isTpProtectionEnabled()) {
            int duration = plugin.getConfigManager().getTpProtectionDuration();
            if (duration > 0) {
                // Expiry is wall-clock milliseconds: a duration of 5 gives now + 5000.
                long expiryTime = System.currentTimeMillis() + (duration * 1000L);
                // Store expiry time as metadata
                player.setMetadata("easyback_tp_protected", new FixedMetadataValue(plugin, expiryTime));
                plugin.debug("Applied TP protection to " + player.getName() + " for " + duration + " seconds.");
            }
        }

        // Set cooldown after successful teleport
        int cooldown = plugin.getConfigManager().getCooldown(player);
        // The cooldown is set after the teleport call, whether the warmup was used or not.
        plugin.getLocationManager().setCooldown(player, cooldown);

        // Send success message
        plugin.getMessageManager().sendConfigMessage(player, "teleport-success");
    }

    /**
     * Teleports another player to their last location; false if the teleport was cancelled
     */
    private boolean teleportOtherPlayer(Player player, Location location) {
        // Set metadata to indicate this is a plugin teleport
        player.setMetadata("easyback_teleport", new FixedMetadataValue(plugin, true));

        boolean teleported = player.teleport(location);
        player.removeMetadata("easyback_teleport", plugin);
        if (!teleported) {
            return false;
        }

        // Apply TP protection if enabled
        if (plugin.getConfigManager().isTpProtectionEnabled()) {
            int duration = plugin.getConfigManager().getTpProtectionDuration();
            if (duration > 0) {
                // Same expiry as for self-teleports; the target's own cooldown is left unchanged.
                long expiryTime = System.currentTimeMillis() + (duration * 1000L);
                player.setMetadata("easyback_tp_protected", new FixedMetadataValue(plugin, expiryTime));
                plugin.debug("Applied TP protection to " + player.getName() + " (teleported by admin) for " + duration + " seconds.");
            }
        }

        // Don't set cooldown for admin-initiated teleports

        plugin.getMessageManager().sendConfigMessage(player, "teleport-success");
        return true;
    }
}
