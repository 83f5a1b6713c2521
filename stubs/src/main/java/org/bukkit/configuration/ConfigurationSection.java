// Stand-in for the Bukkit API's ConfigurationSection: YAML values under dotted paths, in file order. A value
// that is absent is taken from the defaults, unless the caller gives its own default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

public class ConfigurationSection {
    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object value = get(path, null);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    public Object get(String path, Object def) {
        Object node = map;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return def;
            }
            node = section.get(key);
        }
        return node == null ? def : node;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The keys of this section alone; the plug-in only asks for them without those below. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value,
                defaults == null ? null : defaults.getConfigurationSection(path)) : null;
    }

    public int getInt(String path) {
        return number(get(path), 0).intValue();
    }

    public int getInt(String path, int def) {
        return number(get(path, def), def).intValue();
    }

    public long getLong(String path, long def) {
        return number(get(path, def), def).longValue();
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every element, maps and nulls included, becomes text here. Bukkit's getStringList keeps
        // only strings and primitive values and skips the rest.
        if (get(path) instanceof List<?> values) {
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    public Location getLocation(String path) {
        // Any map at the path is read as a location here, while Bukkit's getLocation returns null
        // unless the stored value is a Location object.
        return get(path) instanceof Map<?, ?> value ? Location.deserialize(value) : null;
    }

    /** Sets a value, a Location as its fields; null removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value instanceof Location location ? location.serialize() : value);
        }
    }

    private static Number number(Object value, Number def) {
        return value instanceof Number number ? number : def;
    }
}
