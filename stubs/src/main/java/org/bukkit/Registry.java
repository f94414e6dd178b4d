// Stand-in for the Bukkit API: keyed look-up of game constants.
package org.bukkit;

import java.lang.reflect.Field;
import org.bukkit.entity.Wolf;

/**
 * Only get exists here; Bukkit's Registry also extends Iterable and has further look-ups.
 */
public interface Registry<T> {
    Registry<Wolf.Variant> WOLF_VARIANT = key -> constant(Wolf.Variant.class, key);
    T get(NamespacedKey key);
    private static <K extends Keyed> K constant(Class<K> type, NamespacedKey key) {
        for (Field f : type.getFields()) {
            try {
                Object v = f.get(null);
                if (type.isInstance(v) && type.cast(v).getKey().equals(key)) return type.cast(v);
            } catch (IllegalAccessException ignored) { }
        }
        return null;
    }
}
