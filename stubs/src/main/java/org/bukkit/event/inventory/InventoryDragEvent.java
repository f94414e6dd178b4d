// Stand-in for the Bukkit API: a drag across slots of an open menu.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;
    public InventoryDragEvent(HumanEntity who, Inventory inventory) { super(who, inventory); }
    public HumanEntity getWhoClicked() { return who; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
