// Stand-in for the Bukkit API: a player died.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * No death message or kept level here, unlike Bukkit.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private boolean keepInventory;
    public PlayerDeathEvent(Player player, List<ItemStack> drops) { super(player, drops); }
    @Override public Player getEntity() { return (Player) entity; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
}
