// Stand-in for the Bukkit API: a living entity appears, with the reason.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    public enum SpawnReason { NATURAL, SPAWNER, TRIAL_SPAWNER, BREEDING, EGG, SPAWNER_EGG, DISPENSE_EGG, CURED, INFECTION, DROWNED, CUSTOM, DEFAULT }
    private final SpawnReason reason;
    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }
}
