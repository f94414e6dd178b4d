// Stand-in for the Bukkit API: a stack of items with optional meta.
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }
    public boolean hasItemMeta() { return meta != null && !meta.equals(new ItemMeta()); }
    private ItemMeta meta() { return meta == null ? new ItemMeta() : meta.clone(); }
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && o.meta().equals(meta()); }
    @Override public ItemStack clone() { ItemStack c = new ItemStack(type, amount); c.setItemMeta(meta); return c; }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount, meta()); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.getDisplayName() + " " + meta.getLore() : "") + "}"; }
    public Map<String, Object> serialize() { // stand-in: "==", type, amount, name and lore when set
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "org.bukkit.inventory.ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        // Flags and persistent data are never written, so deserialize cannot restore them, unlike
        // Bukkit, which serializes the whole meta.
        if (meta != null && meta.hasDisplayName()) map.put("name", meta.getDisplayName());
        if (meta != null && meta.hasLore()) map.put("lore", meta.getLore());
        return map;
    }
    public static ItemStack deserialize(Map<String, Object> map) { // stand-in: an unknown type gives AIR
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        ItemStack item = new ItemStack(type == null ? Material.AIR : type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.containsKey("name") || map.containsKey("lore")) {
            ItemMeta meta = new ItemMeta();
            if (map.get("name") != null) meta.setDisplayName(String.valueOf(map.get("name")));
            if (map.get("lore") instanceof List<?> lore) meta.setLore(lore.stream().map(String::valueOf).toList());
            item.setItemMeta(meta);
        }
        return item;
    }
}
