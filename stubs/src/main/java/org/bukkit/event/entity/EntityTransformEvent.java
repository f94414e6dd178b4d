// Stand-in for the Bukkit API: an entity turns into others.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * No transform reason here, unlike Bukkit's event.
 */
public class EntityTransformEvent extends EntityEvent implements Cancellable {
    private final List<Entity> transformed;
    private boolean cancelled;
    public EntityTransformEvent(Entity original, List<Entity> transformed) { super(original); this.transformed = transformed; }
    public List<Entity> getTransformedEntities() { return transformed; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
