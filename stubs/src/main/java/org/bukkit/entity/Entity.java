// Stand-in for the Bukkit API: any entity in a world.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.*;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    public double width = 0.6, height = 1.8; // stand-in: the box of ray traces (width centred on x/z, height up from y)
    private final UUID id = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private String customName;
    private EntityDamageEvent lastDamage;
    protected boolean removed, dead;
    public UUID getUniqueId() { return id; }
    public World getWorld() { return location == null ? null : location.getWorld(); }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public boolean teleport(Location to) {
        if (!isDead()) location = to.clone();
        return !isDead();
    }
    public void remove() { removed = true; }
    /**
     * Chunks load only through World.updateChunks, so an entity outside every player's and
     * ticket's range stays invalid.
     */
    public boolean isValid() { return !isDead() && getWorld() != null && getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
    public boolean isDead() { return dead || removed; } // removed counts as dead
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    /**
     * Without a custom name this gives the Java class name.
     */
    public String getName() { return customName != null ? customName : getClass().getSimpleName(); }
    public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    public void setLastDamageCause(EntityDamageEvent event) { lastDamage = event; }
}
