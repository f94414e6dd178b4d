// Stand-in for the Bukkit API: where a ray trace hit and what.
package org.bukkit.util;

import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector position;
    private final Entity entity;
    public RayTraceResult(Vector position, Entity entity) { this.position = position; this.entity = entity; }
    public Vector getHitPosition() { return position.clone(); }
    public Entity getHitEntity() { return entity; }
}
