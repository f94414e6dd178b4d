// Stand-in for the Bukkit API: a living entity that can target another.
package org.bukkit.entity;

public class Mob extends LivingEntity {
    private LivingEntity target;
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}
