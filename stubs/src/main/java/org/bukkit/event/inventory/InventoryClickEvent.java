// Stand-in for the Bukkit API: a click on a raw slot of an open menu.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.*;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;
    private final int rawSlot;
    public InventoryClickEvent(HumanEntity who, Inventory top, int rawSlot) { super(who, top); this.rawSlot = rawSlot; }
    public HumanEntity getWhoClicked() { return who; }
    /**
     * Raw slots past the top menu give null here, where Bukkit returns the player's own inventory
     * below it.
     */
    public Inventory getClickedInventory() { return rawSlot >= 0 && rawSlot < inventory.getSize() ? inventory : null; }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return getClickedInventory() == null ? null : inventory.getItem(rawSlot); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
