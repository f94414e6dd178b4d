// Stand-in for the Bukkit API: a dropped item stack.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;
    private UUID owner, thrower;
    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack stack) { this.stack = stack; }
    public UUID getOwner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; }
    public UUID getThrower() { return thrower; }
    public void setThrower(UUID thrower) { this.thrower = thrower; }
}
