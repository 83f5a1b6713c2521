// Stand-in for the Bukkit API's World: a name; the stand-in server makes one the first time its name is used.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
