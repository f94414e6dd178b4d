// Stand-in for the Bukkit API: base of the inventory events.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    protected final HumanEntity who;
    protected final Inventory inventory;
    protected InventoryEvent(HumanEntity who, Inventory inventory) { this.who = who; this.inventory = inventory; }
    public Inventory getInventory() { return inventory; }
}
