// Stand-in for the Bukkit API's Player: an online player of the stand-in server, with permissions,
// metadata and a place in a world; what it is sent is printed as "NAME < text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * A class here, whereas Bukkit's Player is an interface; hasPermission reads this player's own
 * fixed map first and then the server's defaults, where Bukkit uses permission attachments.
 */
public class Player implements Entity, CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions;
    private final Map<String, Map<Plugin, MetadataValue>> metadata = new HashMap<>();
    private Location location;
    private boolean online = true;
    private EntityDamageEvent lastDamageCause;

    public Player(Server server, String name, boolean op, Map<String, Boolean> permissions, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.permissions = permissions;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    /** The same for a name on every start, as on a server in offline mode. */
    public UUID getUniqueId() {
        // Always the offline-mode UUID for the name, whereas a Bukkit server in online mode gives
        // the account's own UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission);
        return granted != null ? granted : server.hasDefaultPermission(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + " < " + message);
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent and moves the player unless it was cancelled. */
    public boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, location, to, cause);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            location = event.getTo();
        }
        return !event.isCancelled();
    }

    public void setMetadata(String key, MetadataValue value) {
        metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value.getOwningPlugin(), value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, Map.of()).values());
    }

    public void removeMetadata(String key, Plugin plugin) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.remove(plugin);
            if (values.isEmpty()) {
                metadata.remove(key);
            }
        }
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }
}
