/*
 * Holds one saved /back destination: the location, whether it was recorded at a death, the time it
 * was stored in epoch milliseconds (which expiry checks compare against), and the damage cause.
 */
package me.draledex.easyback.data;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public class PlayerLocation {
    private final Location location;
    private final boolean isDeath;
    private final long timestamp;
    /**
     * Null for teleport origins and for deaths with no recorded or readable cause.
     */
    private final DamageCause deathCause;
    
    public PlayerLocation(Location location, boolean isDeath, long timestamp, DamageCause deathCause) {
        this.location = location;
        this.isDeath = isDeath;
        this.timestamp = timestamp;
        this.deathCause = deathCause;
    }
    
    public Location getLocation() {
        return location;
    }
    
    public boolean isDeath() {
        return isDeath;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public DamageCause getDeathCause() {
        return deathCause;
    }
}
