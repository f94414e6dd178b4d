// Stand-in for the Bukkit API: a player's 36 slots (main hand = slot 0) and a separate off-hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private ItemStack offHand;
    public PlayerInventory(InventoryHolder holder) { super(holder, 36, "Inventory", InventoryType.PLAYER); }
    /**
     * The main hand is fixed at slot 0 here; Bukkit uses the selected hotbar slot.
     */
    public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack getItemInOffHand() { return orAir(offHand); }
    public void setItemInOffHand(ItemStack item) { offHand = item == null || item.getType().isAir() ? null : item; }
    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
}
