package com.jaldevik.mascotas;

import org.bukkit.DyeColor;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Wolf;

/** Guarda y aplica la variante y el collar de un lobo doméstico. */
final class PetAppearance {

    /**
     * Only static methods; not instantiable.
     */
    private PetAppearance() {
    }

    /** Guarda la apariencia del lobo en {@code path}; una API ausente se ignora, el resto sigue. */
    static void save(ConfigurationSection data, String path, Wolf wolf) {
        // Each attribute has its own try, so a failure with the collar does not stop the variant
        // from being saved.
        try {
            DyeColor collar = wolf.getCollarColor();
            if (collar != null) {
                data.set(path + ".collar", collar.name());
            }
        } catch (RuntimeException | LinkageError ignored) {
            // API ausente en esta versión: no se guarda el collar.
        }
        try {
            Wolf.Variant variant = wolf.getVariant();
            if (variant != null && variant.getKey() != null) {
                // The key is saved as namespace:key text, the form NamespacedKey.fromString reads
                // back in apply.
                data.set(path + ".variant", variant.getKey().toString());
            }
        } catch (RuntimeException | LinkageError ignored) {
            // API ausente en esta versión: no se guarda la variante.
        }
    }

    /** Aplica la apariencia guardada; una clave desconocida se ignora sin tocar lo demás. */
    static void apply(ConfigurationSection data, String path, Wolf wolf) {
        String collarName = data.getString(path + ".collar");
        if (collarName != null) {
            try {
                // valueOf needs the exact constant name, the same one written by name() in save.
                wolf.setCollarColor(DyeColor.valueOf(collarName));
            } catch (RuntimeException | LinkageError ignored) {
                // Color desconocido o API ausente.
            }
        }
        String variantName = data.getString(path + ".variant");
        if (variantName != null) {
            try {
                NamespacedKey key = NamespacedKey.fromString(variantName);
                // A malformed key gives null, and a key missing from the registry also gives null.
                // Either way the current variant is left alone.
                Wolf.Variant variant = key == null ? null : Registry.WOLF_VARIANT.get(key);
                if (variant != null) {
                    wolf.setVariant(variant);
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Variante ausente en esta versión o API inexistente: queda la de serie.
            }
        }
    }
}
