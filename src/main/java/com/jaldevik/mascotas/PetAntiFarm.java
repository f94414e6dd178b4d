package com.jaldevik.mascotas;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Protección contra granjas.
 *
 * Marca las entidades por su razón de aparición mediante un PersistentDataContainer y considera granja
 * a las que aparecieron por una razón bloqueada, o a las crías de animales si así se configura.
 * También aplica los límites diarios de experiencia y tesoros por mascota y elige los tesoros.
 */
final class PetAntiFarm implements Listener {

    /** Razones bloqueadas por defecto. */
    private static final List<String> DEFAULT_BLOCKED = List.of(
            "SPAWNER", "TRIAL_SPAWNER",          // spawners de mazmorra y de cámara de pruebas
            "BREEDING", "EGG", "SPAWNER_EGG",    // crías y huevos
            "DISPENSE_EGG");                     // huevos lanzados por dispensador

    private final TwoCMascotas plugin;
    private NamespacedKey spawnKey;
    private boolean enabled = true;
    private Set<String> blockedReasons = new HashSet<>(DEFAULT_BLOCKED);

    /** Razones que se etiquetan siempre: las bloqueadas por defecto. */
    private static final Set<String> ALWAYS_TAGGED = Set.copyOf(DEFAULT_BLOCKED);

    private Set<String> taggedReasons = new HashSet<>(ALWAYS_TAGGED);
    /** Las crías de animales cuentan como granja. */
    private boolean ignoreBabyAnimals = true;
    /** Experiencia máxima diaria por mascota; 0 = sin límite. */
    private int xpDailyCap;
    /** Tesoros máximos diarios por mascota; 0 = sin límite. */
    private int treasureDailyCap = 32;

    /** Tesoros posibles, con su peso relativo sobre el total ({@link #treasureTotalWeight}). */
    private List<TreasureEntry> treasureTable = List.of();
    private int treasureTotalWeight;

    PetAntiFarm(TwoCMascotas plugin) {
        this.plugin = plugin;
    }

    /**
     * Carga la configuración de anti-farm (límites diarios, razones de aparición y tesoros).
     *
     * @return avisos de configuración (razones de aparición y materiales desconocidos); vacío si todo esperado
     */
    List<String> reload() {
        // The key is created only on the first reload and reused after that. Both event handlers
        // return early while it is still null.
        if (spawnKey == null) {
            spawnKey = new NamespacedKey(plugin, "spawn-reason");
        }
        FileConfiguration config = plugin.getConfig();
        List<String> warnings = new ArrayList<>();

        enabled = config.getBoolean("anti-farm.enabled", true);

        Set<String> known = new HashSet<>();
        for (CreatureSpawnEvent.SpawnReason reason : CreatureSpawnEvent.SpawnReason.values()) {
            known.add(reason.name());
        }

        // If the key is missing or is not a list, the defaults apply. An empty list blocks
        // nothing, although the default reasons are still tagged.
        List<String> configured = config.isList("anti-farm.blocked-spawn-reasons")
                ? config.getStringList("anti-farm.blocked-spawn-reasons")
                : DEFAULT_BLOCKED;
        Set<String> blocked = new HashSet<>();
        for (String raw : configured) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String reason = raw.trim().toUpperCase(Locale.ROOT);
            // Una razón desconocida en esta versión del servidor: probablemente un error de escritura.
            if (!known.contains(reason) && !DEFAULT_BLOCKED.contains(reason)) {
                warnings.add(plugin.tr("anti-farm.blocked-spawn-reasons: razón desconocida en esta versión '",
                        "anti-farm.blocked-spawn-reasons: unknown reason in this version '") + raw
                        + "'.");
            }
            // Names are trimmed and upper-cased, so " breeding " matches BREEDING.
            blocked.add(reason);
        }
        blockedReasons = blocked;

        // Se etiquetan siempre las razones por defecto, además de las bloqueadas.
        Set<String> tagged = new HashSet<>(ALWAYS_TAGGED);
        tagged.addAll(blocked);
        taggedReasons = tagged;
        ignoreBabyAnimals = config.getBoolean("anti-farm.ignore-baby-animals", true);
        // Negative caps become 0, and 0 means no limit.
        xpDailyCap = Math.max(0, config.getInt("anti-farm.xp-daily-cap-per-pet", 0));
        treasureDailyCap = Math.max(0, config.getInt("anti-farm.treasure-daily-cap-per-pet", 32));

        // The chance is only range-checked here; nothing in this class keeps it.
        double chance = config.getDouble("passives.treasure-chance", 0.07);
        if (chance < 0 || chance > 1) {
            warnings.add(plugin.tr("passives.treasure-chance debe estar entre 0.0 y 1.0 (ahora ",
                    "passives.treasure-chance must be between 0.0 and 1.0 (now ")
                    + chance + ").");
        }

        loadTreasureTable(config, warnings);
        return warnings;
    }

    /**
     * Lee este bloque del config:
     * <pre>
     * treasure:
     *   table:
     *     DIAMOND: 10            # forma corta: cantidad 1
     *     EMERALD:
     *       weight: 40
     *       min: 1
     *       max: 2
     * </pre>
     * Una tabla sin entradas válidas usa la de por defecto.
     */
    private void loadTreasureTable(FileConfiguration config, List<String> warnings) {
        List<TreasureEntry> entries = new ArrayList<>();
        int total = 0;
        Object section = config.get("treasure.table");
        if (section instanceof ConfigurationSection cs) {
            for (String key : cs.getKeys(false)) {
                var material = Material.matchMaterial(key);
                if (material == null || material.isAir() || !material.isItem()) {
                    warnings.add(plugin.tr("treasure.table: material desconocido '", "treasure.table: unknown material '") + key + "'.");
                    continue;
                }
                int weight;
                int min = 1;
                int max = 1;
                if (cs.isConfigurationSection(key)) {
                    var entry = cs.getConfigurationSection(key);
                    // A null entry gets weight 0, so it is skipped with the weight warning below.
                    weight = entry == null ? 0 : entry.getInt("weight", 0);
                    min = entry == null ? 1 : Math.max(1, entry.getInt("min", 1));
                    // max is never below min. For example, min 3 with max 1 becomes 3..3.
                    max = entry == null ? 1 : Math.max(min, entry.getInt("max", min));
                } else {
                    weight = cs.getInt(key, 0);
                }
                if (weight <= 0) {
                    warnings.add(plugin.tr("treasure.table." + key + ": el peso debe ser mayor que 0.",
                            "treasure.table." + key + ": weight must be greater than 0."));
                    continue;
                }
                // Amounts are capped at one stack. For example, min 80 and max 100 on a 16-stack
                // item gives 16..16.
                int stack = material.getMaxStackSize();
                int clampedMin = Math.min(min, stack);
                int clampedMax = Math.min(max, stack);
                entries.add(new TreasureEntry(material, weight, clampedMin, clampedMax));
                // The total is exactly the sum of the accepted weights, which rollTreasure relies
                // on.
                total += weight;
            }
        }
        if (entries.isEmpty()) {
            // The fallback is silent when the key is absent. Any other value with no usable
            // entries gets a warning.
            if (section != null) {
                warnings.add(plugin.tr("treasure.table no tiene entradas válidas: se usa la tabla por defecto.", "treasure.table has no valid entries: using the default table."));
            }
            entries = List.of(
                    new TreasureEntry(Material.GOLD_NUGGET, 50, 1, 1),
                    new TreasureEntry(Material.IRON_INGOT, 30, 1, 1),
                    new TreasureEntry(Material.EMERALD, 15, 1, 1),
                    new TreasureEntry(Material.DIAMOND, 5, 1, 1));
            // 50 + 30 + 15 + 5 = 100.
            total = 100;
        }
        treasureTable = List.copyOf(entries);
        treasureTotalWeight = total;
    }

    /**
     * MONITOR with ignoreCancelled means only spawns that actually went ahead get tagged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        String reason = event.getSpawnReason().name();
        if (spawnKey == null || !taggedReasons.contains(reason)) {
            return;
        }
        PersistentDataContainer data = event.getEntity().getPersistentDataContainer();
        // An existing tag is never overwritten, so a reason copied from a transformation is kept.
        if (!data.has(spawnKey, PersistentDataType.STRING)) {
            data.set(spawnKey, PersistentDataType.STRING, reason);
        }
    }

    // Una entidad que nace de la transformación de otra arrastra la misma razón de aparición. Si no,
    // cualquier resultado nuevo (un zombi de aldea curado, por ejemplo) se libraría de marcarse.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (spawnKey == null) {
            return;
        }
        String reason = event.getEntity().getPersistentDataContainer()
                .get(spawnKey, PersistentDataType.STRING);
        if (reason == null) {
            return;
        }
        // Every resulting entity inherits the tag unless it already has its own.
        for (Entity resulting : event.getTransformedEntities()) {
            PersistentDataContainer data = resulting.getPersistentDataContainer();
            if (!data.has(spawnKey, PersistentDataType.STRING)) {
                data.set(spawnKey, PersistentDataType.STRING, reason);
            }
        }
    }

    /** ¿Debe considerarse granja la entidad? */
    boolean isFarmed(LivingEntity entity) {
        if (!enabled || entity == null) {
            return false;
        }
        if (spawnKey != null) {
            String reason = entity.getPersistentDataContainer().get(spawnKey, PersistentDataType.STRING);
            // The tag is checked against the current blocked set, so a config change also changes
            // the verdict for entities already tagged. A tagged reason that is not blocked does
            // not count.
            if (reason != null && blockedReasons.contains(reason)) {
                return true;
            }
        }
        // Baby animals count whether or not they carry a tag.
        return ignoreBabyAnimals && entity instanceof Animals animals && !animals.isAdult();
    }

    int limitXp(UUID uuid, int raw) {
        if (raw <= 0) {
            return 0;
        }
        if (!enabled || xpDailyCap <= 0) {
            return raw;
        }
        // The day is rolled first so yesterday's counters are never read as today's.
        rollDay(uuid);
        FileConfiguration data = plugin.petData();
        String key = plugin.petDataPath(uuid, "daily.xp");
        int used = data.getInt(key, 0);
        // With cap 100, used 90 and raw 25, this gives 10. If the cap was lowered below used, it
        // gives 0.
        int allowed = Math.max(0, Math.min(raw, xpDailyCap - used));
        if (allowed > 0) {
            data.set(key, used + allowed);
        }
        return allowed;
    }

    boolean takeTreasureSlot(UUID uuid) {
        // Without a cap, nothing is counted and every request gets a slot.
        if (!enabled || treasureDailyCap <= 0) {
            return true;
        }
        rollDay(uuid);
        FileConfiguration data = plugin.petData();
        String key = plugin.petDataPath(uuid, "daily.treasure");
        int used = data.getInt(key, 0);
        if (used >= treasureDailyCap) {
            return false;
        }
        data.set(key, used + 1);
        return true;
    }

    /** Elige un tesoro por peso; sin tabla, una pepita de oro. */
    ItemStack rollTreasure() {
        List<TreasureEntry> table = treasureTable;
        if (table.isEmpty() || treasureTotalWeight <= 0) {
            return new ItemStack(Material.GOLD_NUGGET);
        }
        var random = ThreadLocalRandom.current();
        // pick is in 0..total-1. With the default table and pick 85: 85-50=35, 35-30=5, then
        // 5-15<0, so EMERALD is chosen.
        int pick = random.nextInt(treasureTotalWeight);
        for (TreasureEntry entry : table) {
            pick -= entry.weight;
            if (pick < 0) {
                // The upper bound of nextInt is exclusive, hence the +1 so that max can come out.
                int amount = entry.min >= entry.max ? entry.min : random.nextInt(entry.min, entry.max + 1);
                return new ItemStack(entry.material, amount);
            }
        }
        // This is reached only if the total exceeds the sum of the table weights, which
        // loadTreasureTable never produces.
        TreasureEntry last = table.get(table.size() - 1);
        return new ItemStack(last.material, last.min);
    }

    /** Resumen de los límites diarios, o null si ninguno de ellos está activo. */
    String dailySummary(UUID uuid) {
        if (!enabled || (xpDailyCap <= 0 && treasureDailyCap <= 0)) {
            return null;
        }
        FileConfiguration data = plugin.petData();
        // Unlike rollDay, this only reads. A stored date from another day shows 0 used without
        // resetting anything.
        boolean sameDay = LocalDate.now().toString()
                .equals(data.getString(plugin.petDataPath(uuid, "daily.date")));
        int xpUsed = sameDay ? data.getInt(plugin.petDataPath(uuid, "daily.xp"), 0) : 0;
        int treasureUsed = sameDay ? data.getInt(plugin.petDataPath(uuid, "daily.treasure"), 0) : 0;
        StringBuilder line = new StringBuilder();
        if (xpDailyCap > 0) {
            line.append("XP ").append(xpUsed).append('/').append(xpDailyCap);
        }
        if (treasureDailyCap > 0) {
            // The separator is added only when the XP part is present.
            if (line.length() > 0) {
                line.append(" &7| &f");
            }
            line.append(plugin.tr("tesoros ", "treasures ")).append(treasureUsed).append('/').append(treasureDailyCap);
        }
        return line.toString();
    }

    private void rollDay(UUID uuid) {
        FileConfiguration data = plugin.petData();
        // LocalDate.now() uses the JVM default time zone, and its ISO text is what gets compared.
        String today = LocalDate.now().toString();
        String key = plugin.petDataPath(uuid, "daily.date");
        // A missing date also resets, so a pet with no data starts at 0.
        if (!today.equals(data.getString(key))) {
            data.set(key, today);
            data.set(plugin.petDataPath(uuid, "daily.xp"), 0);
            data.set(plugin.petDataPath(uuid, "daily.treasure"), 0);
        }
    }

    /**
     * min and max are already within 1..stack size and min <= max, and weight is > 0.
     */
    private record TreasureEntry(Material material, int weight, int min, int max) {
    }
}
