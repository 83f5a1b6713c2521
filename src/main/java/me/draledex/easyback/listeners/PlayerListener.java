/*
 * Reacts to player events to record /back destinations and to abort pending /back warmups. Each
 * death stores the death spot, while a teleport stores its origin only after passing filters for
 * /back's own teleports, UNKNOWN and EXIT_BED causes, short same-world plugin teleports and
 * death-only mode. Movement, damage and quitting consult LocationManager's warmup task map. Move
 * and hit cancellation go through BackCommand and send the teleport-cancelled message, while
 * quitting cancels the stored scheduler task directly. Damage is also blocked while the player's
 * easyback_tp_protected metadata holds an expiry time still in the future.
 */
package me.draledex.easyback.listeners;

import java.util.List;

import me.draledex.easyback.Easyback;
import me.draledex.easyback.commands.BackCommand;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.MetadataValue;

public class PlayerListener implements Listener {
    private final Easyback plugin;
    private final BackCommand backCommand;
    
    public PlayerListener(Easyback plugin) {
        this.plugin = plugin;
        // The "back" command must already be registered with a BackCommand executor when this
        // listener is built; otherwise the getCommand lookup or this cast fails.
        this.backCommand = (BackCommand) plugin.getCommand("back").getExecutor();
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        EntityDamageEvent damageEvent = player.getLastDamageCause();
        // getLastDamageCause can be null, so the cause falls back to null and is logged as
        // unknown; the stored record then has no cause.
        DamageCause cause = damageEvent != null ? damageEvent.getCause() : null;
        
        plugin.debug("Player " + player.getName() + " died. Cause: " + (cause != null ? cause.name() : "unknown"));
        // Stored with isDeath true, so LocationManager's death-only check lets it through; it
        // replaces any earlier location for this player.
        plugin.getLocationManager().setPlayerLocation(player, player.getLocation(), true, cause);
        
        List<String> deathMessages = plugin.getConfigManager().getDeathMessages();
        if (!deathMessages.isEmpty()) {
            plugin.debug("Sending death messages to player " + player.getName());
            // The messages are sent one tick (1L) later rather than during the event, and the
            // isOnline check skips a player who disconnected in between.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    plugin.getMessageManager().sendMessages(player, 
                        plugin.getMessageManager().getDeathMessages(player));
                }
            }, 1L);
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        
        // Check if this is from a /back teleport
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN && 
            player.hasMetadata("easyback_teleport")) {
            plugin.debug("Player " + player.getName() + " teleported using /back command, not storing origin location");
            return;
        }
        
        // Skip teleports with UNKNOWN or EXIT_BED cause
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.UNKNOWN ||
            event.getCause() == PlayerTeleportEvent.TeleportCause.EXIT_BED) {
            plugin.debug("Player " + player.getName() + " teleported with " + event.getCause().name() + " cause, not storing origin location");
            return;
        }
        
        // Check for very short distance teleports that happen with plugin cause
        // These are often from bed/vehicle interactions
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN && 
            event.getFrom().getWorld().equals(event.getTo().getWorld())) {
            // Location.distanceSquared throws for two different worlds, which is why the world
            // check above guards it, and cross-world plugin teleports are stored. A squared
            // distance of 25 equals 5 blocks: a move from (0,64,0) to (3,64,3) gives 18 and is
            // skipped.
            double distanceSquared = event.getFrom().distanceSquared(event.getTo());
            if (distanceSquared < 25) { // under 5 blocks - likely bed/vehicle/interaction related
                plugin.debug("Player " + player.getName() + " teleported a short distance with PLUGIN cause (" + 
                    String.format("%.2f", Math.sqrt(distanceSquared)) + " blocks), " +
                    "possibly bed/vehicle exit, not storing origin location");
                return;
            }
        }
        
        // If death-only is enabled, don't store teleport locations
        if (plugin.getConfigManager().isDeathOnly()) {
            plugin.debug("Death-only mode is enabled, not storing teleport location for player " + player.getName());
            return;
        }
        
        plugin.debug("Player " + player.getName() + " teleported, storing origin location: " + 
            event.getFrom().getWorld().getName() + " [" + event.getFrom().getX() + ", " + 
            event.getFrom().getY() + ", " + event.getFrom().getZ() + "]");
        
        // Store the location the player teleported FROM, as they'd want to go 'back' there
        plugin.getLocationManager().setPlayerLocation(event.getPlayer(), event.getFrom(), false, null);
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Only the single task id stored in LocationManager is cancelled here; the entry is then
        // removed so hasWarmupTask reports false for this player.
        if (plugin.getLocationManager().hasWarmupTask(player)) {
            plugin.debug("Player " + player.getName() + " quit with active warmup tasks, cleaning up");
            int taskId = plugin.getLocationManager().getWarmupTask(player);
            plugin.getServer().getScheduler().cancelTask(taskId);
            plugin.getLocationManager().removeWarmupTask(player);
        }
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.debug("Player " + event.getPlayer().getName() + " joined the server");
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        // Compares block coordinates, so movement inside one block, such as x 10.2 to 10.8 (both
        // block 10), does not count as moving.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX() ||
            event.getFrom().getBlockY() != event.getTo().getBlockY() ||
            event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            
            if (plugin.getConfigManager().isCancelOnMove() && plugin.getLocationManager().hasWarmupTask(player)) {
                plugin.debug("Player " + player.getName() + " moved during warmup, cancelling teleport");
                cancelWarmup(player);
            }
            // Returns after a block change even when nothing was cancelled, so the camera check
            // below only sees moves that stay in the same block.
            return;
        }
        
        // Reached for head rotation and for movement within the same block; both cancel the warmup
        // only when cancel-on-camera-move is set.
        if (!plugin.getConfigManager().isCancelOnCameraMove()) {
            return;
        }
        
        if (plugin.getLocationManager().hasWarmupTask(player)) {
            plugin.debug("Player " + player.getName() + " moved camera during warmup, cancelling teleport");
            cancelWarmup(player);
        }
    }
    
    /**
     * Runs at HIGHEST and skips damage that is already cancelled, so the protection cancel is in
     * place before MONITOR listeners see the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getEntity();
        
        // Check for TP protection first
        if (player.hasMetadata("easyback_tp_protected")) {
            List<MetadataValue> values = player.getMetadata("easyback_tp_protected");
            if (!values.isEmpty()) {
                // The first metadata value is read as an expiry time in epoch milliseconds and
                // compared with System.currentTimeMillis.
                long expiryTime = values.get(0).asLong();
                if (System.currentTimeMillis() < expiryTime) {
                    plugin.debug("Player " + player.getName() + " is under TP protection. Cancelling damage. Type: " + event.getCause().name());
                    event.setCancelled(true);
                    // Returning here means a protected hit never reaches the cancel-on-hit check,
                    // so it does not abort a warmup.
                    return;
                } else {
                    // Expired protection is removed only on the first hit after it lapses, so the
                    // metadata stays on the player until then.
                    player.removeMetadata("easyback_tp_protected", plugin);
                    plugin.debug("TP protection expired for player " + player.getName());
                }
            }
        }
        
        if (!plugin.getConfigManager().isCancelOnHit()) {
            return;
        }
        
        if (plugin.getLocationManager().hasWarmupTask(player)) {
            plugin.debug("Player " + player.getName() + " was hit during warmup, cancelling teleport. Damage type: " + event.getCause().name());
            cancelWarmup(player);
        }
    }
    
    /**
     * Shared by the move and hit handlers; it cancels through BackCommand rather than
     * LocationManager, then sends the teleport-cancelled config message.
     */
    private void cancelWarmup(Player player) {
        backCommand.cancelAllWarmupTasks(player);
        plugin.getMessageManager().sendConfigMessage(player, "teleport-cancelled");
    }
}
