// Stand-in for the Bukkit API: a world with entities, chunk loading and ray traces (no blocks).
package org.bukkit;

import java.util.*;
import java.util.function.Predicate;
import org.bukkit.entity.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.world.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }
    private final String name;
    private final Environment env;
    private final UUID uid = UUID.randomUUID();
    private final Map<Plugin, Set<Long>> tickets = new HashMap<>();
    private final Set<Long> loaded = new TreeSet<>();
    World(String name, Environment env) { this.name = name; this.env = env; }
    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return env; }
    public List<Entity> getEntities() { return valid(Entity.class); }
    public List<Player> getPlayers() { return valid(Player.class); }
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) { return valid(type); }
    private <T extends Entity> List<T> valid(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : Bukkit.entities) if (e.getWorld() == this && type.isInstance(e) && e.isValid()) out.add(type.cast(e));
        return out;
    }
    /**
     * Entities are matched by their location point alone, not by bounding boxes overlapping the
     * area as in Bukkit, and only entities that getEntities returns (alive and in a loaded chunk)
     * can be found.
     */
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> out = getEntities();
        out.removeIf(e -> Math.abs(e.getLocation().getX() - at.getX()) > dx || Math.abs(e.getLocation().getY() - at.getY()) > dy
                || Math.abs(e.getLocation().getZ() - at.getZ()) > dz);
        return out;
    }
    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, CreatureSpawnEvent.SpawnReason.CUSTOM); }
    public <T extends Entity> T spawn(Location at, Class<T> type, CreatureSpawnEvent.SpawnReason reason) { // stand-in
        try {
            return place(type.getDeclaredConstructor().newInstance(), at, reason);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type, e);
        }
    }
    /**
     * This fires a plain EntitySpawnEvent, where Bukkit fires an ItemSpawnEvent.
     */
    public Item dropItem(Location at, ItemStack stack) {
        Item item = new Item();
        item.setItemStack(stack.clone());
        return place(item, at, null);
    }
    private <T extends Entity> T place(T entity, Location at, CreatureSpawnEvent.SpawnReason reason) {
        entity.teleport(new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
        Bukkit.entities.add(entity);
        EntitySpawnEvent event = entity instanceof LivingEntity l ? new CreatureSpawnEvent(l, reason) : new EntitySpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) entity.remove();
        return entity;
    }
    private static long chunk(double x, double z) { return ((long) Math.floor(x / 16) << 32) | ((long) Math.floor(z / 16) & 0xffffffffL); }
    /**
     * Only records the ticket: the chunk is loaded at the next updateChunks call, whereas Bukkit
     * loads a ticketed chunk at once.
     */
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) { return tickets.computeIfAbsent(plugin, p -> new HashSet<>()).add(chunk(x * 16, z * 16)); }
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) { return tickets.getOrDefault(plugin, new HashSet<>()).remove(chunk(x * 16, z * 16)); }
    public void removePluginChunkTickets(Plugin plugin) { tickets.remove(plugin); }
    public boolean isChunkLoaded(int x, int z) { return loaded.contains(chunk(x * 16, z * 16)); }
    // Stand-in: loads chunks with a ticket or a player within 2 chunks, unloads the rest, with the entity events.
    public void updateChunks() {
        Set<Long> wanted = new TreeSet<>();
        tickets.values().forEach(wanted::addAll);
        for (Player p : Bukkit.players) {
            Location l = p.getLocation();
            if (p.getWorld() != this || p.isDead()) continue;
            for (int dx = -32; dx <= 32; dx += 16) for (int dz = -32; dz <= 32; dz += 16) wanted.add(chunk(l.getX() + dx, l.getZ() + dz));
        }
        for (Long c : new ArrayList<>(loaded)) if (!wanted.contains(c)) chunkEvent(c, false);
        loaded.retainAll(wanted);
        for (Long c : wanted) if (loaded.add(c)) chunkEvent(c, true);
    }
    private void chunkEvent(long c, boolean load) {
        List<Entity> in = new ArrayList<>();
        for (Entity e : Bukkit.entities) if (e.getWorld() == this && !e.isDead() && chunk(e.getLocation().getX(), e.getLocation().getZ()) == c) in.add(e);
        if (!in.isEmpty()) Bukkit.getPluginManager().callEvent(load ? new EntitiesLoadEvent(in) : new EntitiesUnloadEvent(in));
    }
    // No blocks: only entity boxes (grown by raySize) are traced; the nearest hit within maxDistance wins.
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
            boolean ignorePassable, double raySize, Predicate<? super Entity> filter) {
        // The fluid mode and ignorePassable arguments are ignored.
        Vector d = direction.clone().normalize();
        double[] o = {start.getX(), start.getY(), start.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        Entity best = null;
        double bestT = maxDistance;
        for (Entity e : getEntities()) {
            if (filter != null && !filter.test(e)) continue;
            Location l = e.getLocation();
            double w = e.width / 2 + raySize, t0 = 0, t1 = bestT;
            double[] lo = {l.getX() - w, l.getY() - raySize, l.getZ() - w}, hi = {l.getX() + w, l.getY() + e.height + raySize, l.getZ() + w};
            for (int i = 0; i < 3; i++) {
                double a = (lo[i] - o[i]) / v[i], b = (hi[i] - o[i]) / v[i];
                if (v[i] == 0 && (o[i] < lo[i] || o[i] > hi[i])) t0 = Double.POSITIVE_INFINITY;
                if (v[i] != 0) { t0 = Math.max(t0, Math.min(a, b)); t1 = Math.min(t1, Math.max(a, b)); }
            }
            if (t0 <= t1) { bestT = t0; best = e; }
        }
        return best == null ? null : new RayTraceResult(start.toVector().add(d.multiply(bestT)), best);
    }
}
