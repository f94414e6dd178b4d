// Stand-in for the Bukkit API: an entity with health, attributes, potion effects and death.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.*;
import org.bukkit.attribute.*;
import org.bukkit.event.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.*;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;
    { base(20, 0.25); }
    protected void base(double maxHealth, double speed) { // stand-in: base MAX_HEALTH and MOVEMENT_SPEED; health starts at max
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH, maxHealth));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeInstance(Attribute.MOVEMENT_SPEED, speed));
        health = maxHealth;
    }
    public double getHealth() { return health; }
    /**
     * Values are clamped here; Bukkit throws IllegalArgumentException outside zero to the maximum.
     */
    public void setHealth(double h) { health = Math.max(0, Math.min(getAttribute(Attribute.MAX_HEALTH).getValue(), h)); }
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public void damage(double amount) { damage(amount, null); }
    /**
     * Damage comes off health as is, with no armour or invulnerability time, and a non-player dies
     * with no drops unless a listener adds them.
     */
    public void damage(double amount, Entity source) {
        if (isDead()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        setLastDamageCause(event);
        health = Math.max(0, health - event.getDamage());
        if (health > 0) return;
        dead = true; // a player's drops are his inventory, dropped (and cleared) unless he keeps it
        List<ItemStack> drops = new ArrayList<>();
        if (this instanceof HumanEntity h) Arrays.stream(h.getInventory().getContents()).filter(Objects::nonNull).forEach(drops::add);
        EntityDeathEvent death = this instanceof Player p ? new PlayerDeathEvent(p, drops) : new EntityDeathEvent(this, drops);
        Bukkit.getPluginManager().callEvent(death);
        if (death instanceof PlayerDeathEvent d && d.getKeepInventory()) return;
        if (this instanceof HumanEntity h) h.getInventory().clear();
        death.getDrops().forEach(item -> getWorld().dropItem(getLocation(), item));
    }
    /**
     * Effects are stored with no ticking, so they never expire.
     */
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public Location getEyeLocation() { return getLocation().add(0, 0.85 * height, 0); }
    public boolean hasLineOfSight(Entity other) { return other.getWorld() == getWorld(); } // no blocks: same world
}
