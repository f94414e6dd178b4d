/*
 * Reloads, validates and updates config.yml. reload first parses the file into a throwaway
 * YamlConfiguration, so a broken file leaves the plugin's live config as it was. Only after that
 * check does it reload the real config and collect warnings from validate and from the plugin's
 * rule reload. validate only reads values and reports problems; it never corrects or clamps them.
 * saveLanguage reads the file fresh from disk, changes the language key and writes the file back,
 * so the other keys are saved as they were read from disk, not as they are held in memory.
 */
package com.jaldevik.mascotas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Recarga y validación del config.yml:
 * - valida tipos y rangos y devuelve avisos (no cambia los valores);
 * - reload seguro: si el YAML no parsea, conserva lo que ya estaba cargado;
 * - persistencia del idioma con saveLanguage (escribe solo la clave tocada).
 */
final class PetConfigTools {

    private PetConfigTools() {}

    /**
     * When loaded is false, error holds the first line of the parse message and warnings is empty.
     * When loaded is true, error is null.
     */
    record ReloadResult(boolean loaded, String error, List<String> warnings) {}

    /**
     * Recarga el config desde disco comprobando antes que el YAML parsea.
     * Si no parsea, conserva la configuración anterior (getLogger().warning, no lanza).
     */
    static ReloadResult reload(TwoCMascotas plugin) {
        File file = configFile(plugin);
        // With no file on disk, saveDefaultConfig writes the bundled defaults, so the parse check
        // is skipped.
        if (!file.exists()) {
            plugin.saveDefaultConfig();
        } else {
            try {
                // The result is thrown away; the load only proves that the file parses.
                new YamlConfiguration().load(file);
            } catch (IOException | InvalidConfigurationException e) {
                // getMessage may be null, so the exception's class name stands in. The log gets
                // the full message, while the result keeps only its first line for a short report.
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                String firstLine = message.lines().findFirst().orElse(message);
                plugin.getLogger().warning("config.yml no se ha recargado por un error: " + message);
                return new ReloadResult(false, firstLine, List.of());
            }
        }
        // Reached only when the file parsed or was just written from defaults.
        plugin.reloadConfig();
        // Validation warnings come first, then the notes from reloadAntiFarmAndCollectorRules().
        // All of them are logged with a "config.yml: " prefix.
        List<String> warnings = new ArrayList<>(validate(plugin));
        warnings.addAll(plugin.reloadAntiFarmAndCollectorRules());
        for (String warning : warnings) plugin.getLogger().warning("config.yml: " + warning);
        return new ReloadResult(true, null, warnings);
    }

    /**
     * Valida los valores clave. Devuelve un aviso por cada valor inválido.
     */
    static List<String> validate(TwoCMascotas plugin) {
        FileConfiguration config = plugin.getConfig();
        List<String> warnings = new ArrayList<>();

        String language = config.getString("language", "es");
        // The comparison ignores case, so "EN" passes.
        if (language == null || (!language.equalsIgnoreCase("es") && !language.equalsIgnoreCase("en"))) {
            warnings.add(plugin.tr("language debe ser \"es\" o \"en\" (ahora \"", "language must be \"es\" or \"en\" (now \"") + language + "\").");
        }

        // enteros que deben ser >= mínimo
        atLeast(plugin, warnings, config, "max-level", 1);
        atLeast(plugin, warnings, config, "base-xp", 1);
        atLeast(plugin, warnings, config, "xp-increment", 0);
        atLeast(plugin, warnings, config, "talents.speed-amp-per-levels", 1);
        atLeast(plugin, warnings, config, "talents.base-storage-slots", 1);
        atLeast(plugin, warnings, config, "passives.tick-interval-ticks", 10);

        // These are read again with their own defaults, even if atLeast already warned about them.
        // For example, base 10 with max 8 adds the max < base warning.
        int base = config.getInt("talents.base-storage-slots", 5);
        int max = config.getInt("talents.max-storage-slots", 36);
        if (max < base) {
            warnings.add(plugin.tr("talents.max-storage-slots (", "talents.max-storage-slots (") + max
                    + plugin.tr(") es menor que talents.base-storage-slots (", ") is lower than talents.base-storage-slots (") + base + ").");
        }
        // A value above the cap only adds a warning here. Both this check and the one above can
        // fire for the same value.
        if (max > PetBackpacks.MAX_SLOTS) {
            warnings.add(plugin.tr("talents.max-storage-slots no debería pasar de 54 (ahora ", "talents.max-storage-slots should not exceed 54 (now ") + max + ").");
        }

        between(plugin, warnings, config, "passives.vitallink-percent", 0.0, 0.9);
        between(plugin, warnings, config, "nether.speed-factor", 0.0, 10.0);
        between(plugin, warnings, config, "nether.damage-factor", 0.0, 10.0);

        // behavior: enum
        String behavior = config.getString("defaults.behavior", "warn");
        // The value is lowercased with Locale.ROOT before matching, so "Passive" is accepted.
        if (behavior == null || !List.of("aggressive", "warn", "passive").contains(behavior.toLowerCase(Locale.ROOT))) {
            warnings.add(plugin.tr("defaults.behavior debe ser aggressive, warn o passive (ahora \"", "defaults.behavior must be aggressive, warn or passive (now \"") + behavior + "\").");
        }

        // revive (coste)
        atLeast(plugin, warnings, config, "revive.emerald-cost", 0);
        atLeast(plugin, warnings, config, "revive.diamond-cost", 0);
        return warnings;
    }

    /** Persiste el idioma en config.yml en disco. */
    static boolean saveLanguage(TwoCMascotas plugin, String language) {
        File file = configFile(plugin);
        // A missing file is created from the defaults first, so the load below has something to
        // read.
        if (!file.exists()) plugin.saveDefaultConfig();
        YamlConfiguration config = new YamlConfiguration();
        try {
            // If the file cannot be read, it is never saved, so a broken file is not overwritten
            // by a near-empty config.
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // no sobrescribir un config que no se pudo leer
            plugin.getLogger().warning("No se guarda el idioma: config.yml tiene un error: " + e.getMessage());
            return false;
        }
        config.set("language", language);
        try {
            config.save(file);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar config.yml: " + e.getMessage());
            return false;
        }
    }

    private static File configFile(TwoCMascotas plugin) {
        return new File(plugin.getDataFolder(), "config.yml");
    }

    private static void atLeast(TwoCMascotas plugin, List<String> warnings, FileConfiguration config, String path, int min) {
        // An absent key gets no warning, and the caller's default applies.
        if (!config.isSet(path)) return;  // ausente: default
        // Only int or long values reach the minimum check. A quoted "5" or a 2.5 produces the
        // whole-number warning instead.
        if (!config.isInt(path) && !config.isLong(path)) {
            warnings.add(path + plugin.tr(" debe ser un número entero.", " must be a whole number."));
            return;
        }
        int value = config.getInt(path);
        if (value < min) {
            warnings.add(path + plugin.tr(" debe ser al menos ", " must be at least ") + min + plugin.tr(" (ahora ", " (now ") + value + ").");
        }
    }

    private static void between(TwoCMascotas plugin, List<String> warnings, FileConfiguration config, String path, double min, double max) {
        if (!config.isSet(path)) return;
        // Integers count as numbers here, so 0 is a valid value for a 0.0 to 0.9 range. A
        // vitallink-percent of 1 fails with "(now 1.0)".
        if (!config.isDouble(path) && !config.isInt(path)) {
            warnings.add(path + plugin.tr(" debe ser un número.", " must be a number."));
            return;
        }
        double value = config.getDouble(path);
        if (value < min || value > max) {
            warnings.add(path + plugin.tr(" debe estar entre ", " must be between ") + min + plugin.tr(" y ", " and ") + max + plugin.tr(" (ahora ", " (now ") + value + ").");
        }
    }

}
