// Stand-in for the Bukkit API: an ordered map of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.*;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }
    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return get(path) != null; }
    public Object get(String path) { return get(path, null); }
    /**
     * An empty path looks up the key "" in this map, whereas Bukkit returns the section itself.
     */
    public Object get(String path, Object def) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection s = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        Object v = s == null ? null : s.map.get(path.substring(dot + 1));
        return v != null ? v : def;
    }
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection s = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        if (s == null && value != null) s = createSection(path.substring(0, dot));
        if (value == null && s != null) s.map.remove(path.substring(dot + 1));
        if (value != null) s.map.put(path.substring(dot + 1), value instanceof Map ? convert(value, false) : value);
    }
    public ConfigurationSection createSection(String path) {
        ConfigurationSection s = new ConfigurationSection();
        set(path, s);
        return s;
    }
    // Stand-in: YAML data in: "=="-ItemStack maps become ItemStacks, other maps sections (not inside lists).
    protected static Object convert(Object v, boolean inList) {
        if (v instanceof Map<?, ?> m && "org.bukkit.inventory.ItemStack".equals(m.get("=="))) {
            Map<String, Object> values = new LinkedHashMap<>();
            m.forEach((k, x) -> values.put(String.valueOf(k), x));
            return ItemStack.deserialize(values);
        }
        if (v instanceof Map<?, ?> m && !inList) {
            ConfigurationSection s = new ConfigurationSection();
            m.forEach((k, x) -> s.map.put(String.valueOf(k), convert(x, false)));
            return s;
        }
        return v instanceof List<?> l ? l.stream().map(x -> convert(x, true)).collect(ArrayList::new, List::add, List::addAll) : v;
    }
    // Stand-in: YAML data out: sections as maps, ItemStacks as serialize(), other objects as text.
    protected static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) v = s.map;
        if (v instanceof ItemStack item) v = item.serialize();
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), plain(x)));
            return out;
        }
        if (v instanceof List<?> l) return new ArrayList<>(l.stream().map(ConfigurationSection::plain).toList());
        return v == null || v instanceof String || v instanceof Number || v instanceof Boolean ? v : v.toString();
    }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return get(path) != null ? get(path).toString() : def; }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    /**
     * Character values are skipped, though Bukkit's list includes them as text.
     */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        return out;
    }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public boolean isLong(String path) { return get(path) instanceof Long; }
    public boolean isDouble(String path) { return get(path) instanceof Double; }
    public boolean isString(String path) { return get(path) instanceof String; }
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
}
