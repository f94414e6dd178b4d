package com.jaldevik.mascotas;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Mantiene tickets temporales del plugin sobre chunks. Cada ticket se suelta solo
 * cuando vence su última caducidad programada.
 */
final class PetChunkTickets {

    // uuid del mundo + coordenadas de chunk: no se retiene el objeto World
    private record ChunkKey(UUID world, int x, int z) {}

    private final Plugin plugin;
    private final Map<ChunkKey, Long> releaseAt = new HashMap<>();

    PetChunkTickets(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Pide (o renueva) un ticket del plugin sobre el chunk de la ubicación.
     *
     * @return true si el chunk ya está cargado
     */
    boolean hold(Location loc, long ticks) {
        World w = worldOf(loc);
        if (w == null) return false; // mundo descargado: nada que retener
        // The shift turns block coordinates into chunk coordinates, rounding negatives down. Block
        // 31 gives chunk 1 and block -1 gives chunk -1.
        int x = loc.getBlockX() >> 4;
        int z = loc.getBlockZ() >> 4;
        // Read before the ticket: adding it loads the chunk at once, so afterwards it always reads loaded.
        boolean loaded = w.isChunkLoaded(x, z);
        w.addPluginChunkTicket(x, z, plugin);
        schedule(new ChunkKey(w.getUID(), x, z), ticks);
        return loaded;
    }

    /**
     * Si el chunk lleva ticket nuestro, lo (re)arma con una nueva caducidad.
     */
    void releaseLater(Location loc, long ticks) {
        World w = worldOf(loc);
        if (w == null) return;
        ChunkKey key = new ChunkKey(w.getUID(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        // This only re-arms chunks that already hold a ticket here. It never adds a new ticket.
        if (releaseAt.containsKey(key)) schedule(key, ticks);
    }

    /** Suelta de golpe todos los tickets del plugin en todos los mundos. */
    void releaseAll() {
        // The map is cleared first, so any pending releaseIfDue tasks find no entry and do
        // nothing.
        releaseAt.clear();
        for (World w : Bukkit.getWorlds()) w.removePluginChunkTickets(plugin);
    }

    private void schedule(ChunkKey key, long ticks) {
        // A zero or negative tick count still waits one tick.
        long delay = Math.max(1L, ticks);
        // la caducidad más reciente gana: un release programado antes no suelta un ticket renovado
        long due = System.currentTimeMillis() + delay * 50L;
        releaseAt.put(key, due);
        Bukkit.getScheduler().runTaskLater(plugin, () -> releaseIfDue(key, due), delay);
    }

    private void releaseIfDue(ChunkKey key, long due) {
        // Only the task of the latest schedule finds its own due time. Comparing with the clock
        // instead kept the ticket forever whenever the ticks ran faster than 50 ms each.
        if (!releaseAt.remove(key, due)) return;
        World w = Bukkit.getWorld(key.world());
        // The entry is dropped even if the world is gone, since there is then no ticket to remove.
        if (w != null) w.removePluginChunkTicket(key.x(), key.z(), plugin);
    }

    private static World worldOf(Location loc) {
        return loc == null || !loc.isWorldLoaded() ? null : loc.getWorld();
    }
}
