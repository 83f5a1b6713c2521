// Stand-in for the Bukkit API's Entity: what can be damaged.
package org.bukkit.entity;

public interface Entity {
}
