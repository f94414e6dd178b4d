// Stand-in for the Bukkit API: a wolf (tameable, sitting, collar, variant).
package org.bukkit.entity;

import org.bukkit.*;

public class Wolf extends Animals implements Tameable {
    private boolean tamed, sitting;
    private AnimalTamer owner;
    private DyeColor collar = DyeColor.RED;
    /**
     * Every wolf starts untamed with 40 max health and the pale variant; Bukkit gives a wild wolf
     * 8 health and picks its variant by biome.
     */
    private Variant variant = Variant.PALE;
    { width = 0.6; height = 0.85; base(40, 0.3); }
    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public AnimalTamer getOwner() { return owner; }
    public void setOwner(AnimalTamer owner) { this.owner = owner; }
    public boolean isSitting() { return sitting; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }
    public DyeColor getCollarColor() { return collar; }
    public void setCollarColor(DyeColor color) { collar = color; }
    public Variant getVariant() { return variant; }
    public void setVariant(Variant variant) { this.variant = variant; }

    public static final class Variant implements Keyed {
        public static final Variant PALE = new Variant("pale"), ASHEN = new Variant("ashen"), BLACK = new Variant("black"),
                CHESTNUT = new Variant("chestnut"), RUSTY = new Variant("rusty"), SNOWY = new Variant("snowy"),
                SPOTTED = new Variant("spotted"), STRIPED = new Variant("striped"), WOODS = new Variant("woods");
        private final NamespacedKey key;
        private Variant(String key) { this.key = new NamespacedKey("minecraft", key); }
        public NamespacedKey getKey() { return key; }
    }
}
