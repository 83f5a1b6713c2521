// Stand-in for the Bukkit API's PlayerTeleportEvent, with some of its causes.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    /**
     * Fewer causes than Bukkit's; an unlisted name makes valueOf throw.
     */
    public enum TeleportCause {
        COMMAND,
        PLUGIN,
        ENDER_PEARL,
        NETHER_PORTAL,
        EXIT_BED,
        UNKNOWN
    }
}
