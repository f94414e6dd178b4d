// Stand-in for the Bukkit API: a human with an inventory, a cursor and an open menu.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private Inventory open;
    private ItemStack cursor;
    public PlayerInventory getInventory() { return inventory; }
    public void openInventory(Inventory menu) {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(this, menu);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        open = menu;
        menu.getViewers().add(this);
    }
    public void closeInventory() {
        if (open == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, open));
        open.getViewers().remove(this);
        open = null;
    }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    public Inventory getOpenInventory() { return open; } // stand-in: the open top inventory or null (real: an InventoryView)
    public void click(int slot) { // stand-in: fires InventoryClickEvent; if not cancelled, swaps the cursor with that top slot
        Inventory top = open;
        if (top == null) return;
        InventoryClickEvent event = new InventoryClickEvent(this, top, slot);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getClickedInventory() == null) return;
        ItemStack held = cursor;
        setItemOnCursor(top.getItem(slot));
        top.setItem(slot, held);
    }
}
