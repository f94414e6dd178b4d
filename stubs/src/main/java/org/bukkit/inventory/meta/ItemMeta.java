// Stand-in for the Bukkit API: an item's name, lore, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.*;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class here, unlike Bukkit's interface; with no enchantments or other meta, equals compares
 * only name, lore, flags and persistent data.
 */
public class ItemMeta {
    private String name;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();
    public boolean hasDisplayName() { return name != null; }
    public String getDisplayName() { return name; }
    public void setDisplayName(String name) { this.name = name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    public void addItemFlags(ItemFlag... add) { flags.addAll(Arrays.asList(add)); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public ItemMeta clone() {
        ItemMeta c = new ItemMeta();
        c.name = name; c.setLore(lore); c.flags = EnumSet.copyOf(flags); c.data = data.copy();
        return c;
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && flags.equals(m.flags) && data.equals(m.data);
    }
    @Override public int hashCode() { return Objects.hash(name, lore, flags, data); }
}
