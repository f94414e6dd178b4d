package com.jaldevik.mascotas;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Reglas del Recolector: decide si una mascota puede recoger un ítem según el config
 * (modo blacklist/whitelist/off, mundos excluidos, solo-propios/sin-dueño, línea de
 * visión, consulta a otros plugins). Además protege durante un tiempo los drops de
 * muertes de otros jugadores cercanas. Las muertes se guardan solo en memoria, hasta
 * 256 puntos en todo el servidor.
 */
final class PetCollectorRules implements Listener {

    private static final int MAX_DEATH_SPOTS = 256;

    private final TwoCMascotas plugin;

    /** Muertes recientes con drops, ancladas por UUID de mundo. */
    private final Deque<DeathSpot> deathSpots = new ArrayDeque<>();

    // snapshot de los ajustes: se rehidrata en reload()
    private boolean enabled = true;
    private Set<String> disabledWorlds = Set.of();
    private boolean onlyOwnOrUnowned = true;
    private boolean requireLineOfSight = true;
    private boolean firePickupEvent = true;
    private long deathProtectionMillis = 5 * 60 * 1000L;
    private double deathProtectionRadiusSquared = 8 * 8;
    private String filterMode = "blacklist";
    private Set<Material> materials = EnumSet.noneOf(Material.class);

    /** Una EntityPickupItemEvent no disponible en esta versión avisa una vez y desiste. */
    private boolean pickupEventBroken;

    PetCollectorRules(TwoCMascotas plugin) {
        this.plugin = plugin;
    }

    /** Rehidrata los ajustes desde el config. Devuelve avisos de valores problemáticos. */
    List<String> reload() {
        FileConfiguration config = plugin.getConfig();
        List<String> notes = new ArrayList<>();

        enabled = config.getBoolean("collector.enabled", true);

        Set<String> worlds = new HashSet<>();
        for (String name : config.getStringList("collector.disabled-worlds")) {
            if (name != null && !name.isBlank()) worlds.add(name.trim().toLowerCase(Locale.ROOT));
        }
        disabledWorlds = worlds;

        onlyOwnOrUnowned = config.getBoolean("collector.only-own-or-unowned", true);
        requireLineOfSight = config.getBoolean("collector.require-line-of-sight", true);
        firePickupEvent = config.getBoolean("collector.fire-pickup-event", true);
        // Negative seconds clamp to 0, which disables protection. The default 300 becomes 300000
        // ms.
        deathProtectionMillis = Math.max(0L,
                config.getLong("collector.death-drop-protection-seconds", 300)) * 1000L;
        // A negative radius clamps to 0.
        double radius = Math.max(0.0, config.getDouble("collector.death-drop-protection-radius", 8.0));
        deathProtectionRadiusSquared = radius * radius;

        String mode = config.getString("collector.filter-mode", "blacklist");
        // A missing value falls back to blacklist. Any value other than the three modes is noted
        // and also replaced by blacklist.
        mode = mode == null ? "blacklist" : mode.trim().toLowerCase(Locale.ROOT);
        // YAML reads an unquoted off as the boolean false, which means off here too.
        if (mode.equals("false")) mode = "off";
        if (!mode.equals("blacklist") && !mode.equals("whitelist") && !mode.equals("off")) {
            notes.add(plugin.tr(
                    "collector.filter-mode '" + mode + "' no es válido (blacklist, whitelist u off). Se usa blacklist.",
                    "collector.filter-mode '" + mode + "' is not valid (blacklist, whitelist or off). Using blacklist."));
            mode = "blacklist";
        }
        filterMode = mode;

        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : config.getStringList("collector.materials")) {
            // Names are trimmed before matching. Unknown or null entries are noted and skipped,
            // and the rest are kept.
            Material m = name == null ? null : Material.matchMaterial(name.trim());
            if (m == null) {
                notes.add(plugin.tr("collector.materials: material desconocido '",
                        "collector.materials: unknown material '") + name + "'.");
                continue;
            }
            set.add(m);
        }
        materials = set;
        // With an empty whitelist, canCollect rejects every item.
        if (filterMode.equals("whitelist") && set.isEmpty()) {
            notes.add(plugin.tr(
                    "collector.filter-mode es whitelist pero collector.materials está vacía: el Recolector no recogerá nada.",
                    "collector.filter-mode is whitelist but collector.materials is empty: the Collector will pick up nothing."));
        }
        return notes;
    }

    /** Comprobación completa de si la mascota puede recoger el ítem. */
    boolean canCollect(UUID petId, Wolf wolf, Item item) {
        if (!enabled) return false;
        // The world name is lowercased to match the lowercased names stored by reload().
        if (disabledWorlds.contains(wolf.getWorld().getName().toLowerCase(Locale.ROOT))) return false;

        Material type = item.getItemStack().getType();
        // Mode "off" skips both material checks.
        if (filterMode.equals("whitelist") && !materials.contains(type)) return false;
        if (filterMode.equals("blacklist") && materials.contains(type)) return false;

        UUID ownerId = plugin.petOwner(petId);
        if (onlyOwnOrUnowned) {
            UUID itemOwner = item.getOwner();
            // If ownerId is null, any item with an owner or a thrower is rejected.
            if (itemOwner != null && !itemOwner.equals(ownerId)) return false;
            UUID thrower = item.getThrower(); // tirado por otro jugador: no se recoge
            if (thrower != null && !thrower.equals(ownerId)) return false;
        }
        if (isNearForeignDeath(item.getLocation(), ownerId)) return false;
        // The event goes out last, so other plugins only see pickups that already passed every
        // rule here.
        if (requireLineOfSight && !wolf.hasLineOfSight(item)) return false;
        return pickupAllowedByOtherPlugins(wolf, item);
    }

    /**
     * Dispara EntityPickupItemEvent sobre la mascota para que otros plugins puedan
     * cancelarlo; si esta versión no tiene el evento se desiste tras un aviso único.
     */
    private boolean pickupAllowedByOtherPlugins(Wolf wolf, Item item) {
        if (!firePickupEvent || pickupEventBroken) return true;
        try {
            EntityPickupItemEvent pickup =
                    new EntityPickupItemEvent(wolf, item, 0);
            Bukkit.getPluginManager().callEvent(pickup);
            return !pickup.isCancelled();
        } catch (LinkageError e) {
            pickupEventBroken = true;
            plugin.getLogger().warning("EntityPickupItemEvent no disponible en esta version; el Recolector no podra consultar a otros plugins: " + e);
            return true;
        }
    }

    /** Cerca de la muerte reciente de un jugador que no es el dueño; purga las caducadas. */
    private boolean isNearForeignDeath(Location location, UUID ownerId) {
        // A protection time of 0 disables the check entirely.
        if (deathProtectionMillis <= 0 || deathSpots.isEmpty() || location.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        for (Iterator<DeathSpot> it = deathSpots.iterator(); it.hasNext(); ) {
            DeathSpot spot = it.next();
            // Expired spots are only purged here, during a lookup. The purge needs deathSpots to
            // be non-empty and protection to be enabled.
            if (now - spot.time > deathProtectionMillis) {
                it.remove();
                continue;
            }
            // The owner's own death never blocks their pet. Spots in other worlds are skipped
            // without a distance check.
            if (spot.victim.equals(ownerId) || !spot.world.equals(location.getWorld().getUID())) continue;
            double dx = spot.x - location.getX();
            double dy = spot.y - location.getY();
            double dz = spot.z - location.getZ();
            // Squared distances avoid a square root. With radius 8 the limit is 64, so an offset
            // of 4,4,4 gives 48 and the item is protected.
            if (dx * dx + dy * dy + dz * dz <= deathProtectionRadiusSquared) return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // MONITOR with ignoreCancelled records only the final outcome. Deaths with keepInventory
        // or no drops leave nothing to protect.
        if (deathProtectionMillis <= 0 || event.getKeepInventory() || event.getDrops().isEmpty()) return;
        Player player = event.getEntity();
        Location location = player.getLocation();
        if (location.getWorld() == null) return;
        // When the buffer is full, the oldest spot is dropped before the new one goes on the tail.
        // Memory stays capped at 256 spots.
        if (deathSpots.size() >= MAX_DEATH_SPOTS) deathSpots.pollFirst();
        deathSpots.addLast(new DeathSpot(player.getUniqueId(), location.getWorld().getUID(),
                location.getX(), location.getY(), location.getZ(), System.currentTimeMillis()));
    }

    private record DeathSpot(UUID victim, UUID world, double x, double y, double z, long time) {}
}
