// Stand-in for the Bukkit API: typed plug-in data attached to an entity or item.
package org.bukkit.persistence;

import java.util.*;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    public <C> void set(NamespacedKey key, PersistentDataType<?, C> type, C value) { values.put(key, type.type.cast(Objects.requireNonNull(value))); }
    /**
     * A value stored with another type gives null here, where Bukkit throws
     * IllegalArgumentException.
     */
    public <C> C get(NamespacedKey key, PersistentDataType<?, C> type) { return type.type.isInstance(values.get(key)) ? type.type.cast(values.get(key)) : null; }
    public boolean has(NamespacedKey key, PersistentDataType<?, ?> type) { return type.type.isInstance(values.get(key)); }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public PersistentDataContainer copy() { PersistentDataContainer c = new PersistentDataContainer(); c.values.putAll(values); return c; } // stand-in
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
