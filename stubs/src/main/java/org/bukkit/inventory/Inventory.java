// Stand-in for the Bukkit API: a virtual inventory (chest menu or player inventory).
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final InventoryType type;
    private final List<HumanEntity> viewers = new ArrayList<>();
    public Inventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.holder = holder; this.items = new ItemStack[size]; this.title = title; this.type = type;
    }
    public int getSize() { return items.length; }
    /**
     * Fixed at 64 in this stub; Bukkit's default is also 64, but there it can be changed with
     * setMaxStackSize.
     */
    public int getMaxStackSize() { return 64; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }
    public List<HumanEntity> getViewers() { return viewers; }
    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public Location getLocation() { return null; } // virtual
    public String getTitle() { return title; } // stand-in
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) { // tops up similar stacks, then fills empty slots
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack rest = stacks[i].clone();
            int max = Math.min(rest.getMaxStackSize(), getMaxStackSize());
            for (int pass = 0; pass < 2; pass++) for (int s = 0; s < items.length && rest.getAmount() > 0; s++) {
                if (pass == 0 ? items[s] == null || !items[s].isSimilar(rest) : items[s] != null) continue;
                int have = pass == 0 ? items[s].getAmount() : 0, moved = Math.min(rest.getAmount(), max - have);
                if (moved <= 0) continue;
                items[s] = rest.clone();
                items[s].setAmount(have + moved);
                rest.setAmount(rest.getAmount() - moved);
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }
    /**
     * A null item throws here, where Bukkit returns false.
     */
    public boolean containsAtLeast(ItemStack item, int amount) {
        return Arrays.stream(items).filter(item::isSimilar).mapToInt(ItemStack::getAmount).sum() >= amount;
    }
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack rest = stacks[i].clone();
            for (int s = 0; s < items.length && rest.getAmount() > 0; s++) {
                if (!rest.isSimilar(items[s])) continue;
                int taken = Math.min(rest.getAmount(), items[s].getAmount());
                rest.setAmount(rest.getAmount() - taken);
                items[s].setAmount(items[s].getAmount() - taken);
                if (items[s].getAmount() <= 0) items[s] = null;
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }
    public void clear() { Arrays.fill(items, null); }
}
