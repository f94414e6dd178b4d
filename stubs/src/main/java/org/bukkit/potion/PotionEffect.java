// Stand-in for the Bukkit API: a potion effect with duration and amplifier.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    public PotionEffect(PotionEffectType type, int durationTicks, int amplifier) { this.type = type; this.duration = durationTicks; this.amplifier = amplifier; }
    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
