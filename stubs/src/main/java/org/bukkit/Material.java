// Stand-in for the Bukkit API: item and block types (argument: max stack size).
package org.bukkit;

import java.util.Locale;

/**
 * Only these constants exist, a small part of Bukkit's Material, so matchMaterial returns null for
 * any other name.
 */
public enum Material {
    AIR, NAME_TAG, GOLD_NUGGET, IRON_INGOT, EMERALD, DIAMOND, GRAY_STAINED_GLASS_PANE, BONE, COBBLESTONE, DIRT,
    ROTTEN_FLESH, ENDER_PEARL(16), DIAMOND_SWORD(1), IRON_SWORD(1), CHEST, HOPPER, APPLE, GOLDEN_APPLE,
    GLISTERING_MELON_SLICE, FEATHER, SUGAR, BLAZE_POWDER, GHAST_TEAR, ARROW, FIRE_CHARGE, LIME_DYE, GRAY_DYE,
    REDSTONE_TORCH, LEAD, TOTEM_OF_UNDYING(1), COMPASS(1), BARRIER, PAPER, SHIELD(1), ANVIL, WATER;
    private final int maxStack;
    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }
    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return this != WATER; }
    public int getMaxStackSize() { return maxStack; }
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        n = (n.startsWith("MINECRAFT:") ? n.substring(10) : n).replace(' ', '_').replace('-', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
