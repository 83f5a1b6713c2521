// Stand-in for the Bukkit API's MetadataValue: a value that a plug-in keeps on a player.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public MetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    public long asLong() {
        return value instanceof Number number ? number.longValue() : 0;
    }
}
