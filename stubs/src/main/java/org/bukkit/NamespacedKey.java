// Stand-in for the Bukkit API: a "namespace:key" identifier.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace, key;
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }
    public NamespacedKey(String namespace, String key) {
        if (!valid(namespace) || !valid(key)) throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }
    public static NamespacedKey fromString(String text) {
        String[] p = text.split(":", -1);
        if (p.length > 2) return null;
        String ns = p.length == 2 ? p[0] : "minecraft", key = p[p.length - 1];
        return valid(ns) && valid(key) ? new NamespacedKey(ns, key) : null;
    }
    /**
     * One pattern checks both parts, so a '/' passes in a namespace here, while Bukkit allows '/'
     * only in the key.
     */
    private static boolean valid(String s) { return s.matches("[a-z0-9._/-]+"); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return toString().hashCode(); }
}
