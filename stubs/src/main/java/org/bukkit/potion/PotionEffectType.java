// Stand-in for the Bukkit API: kinds of potion effect.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED"), STRENGTH = new PotionEffectType("STRENGTH"),
            REGENERATION = new PotionEffectType("REGENERATION");
    private final String name;
    private PotionEffectType(String name) { this.name = name; }
    public String getName() { return name; }
}
