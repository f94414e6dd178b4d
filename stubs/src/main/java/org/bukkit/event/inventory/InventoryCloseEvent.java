// Stand-in for the Bukkit API: a menu was closed.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(HumanEntity player, Inventory inventory) { super(player, inventory); }
    public HumanEntity getPlayer() { return who; }
}
