// Stand-in for the Bukkit API: an online player (sender of commands, owner of pets).
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender, AnimalTamer {
    private final String name;
    private boolean op;
    { base(20, 0.1); }
    public Player(String name) { this.name = name; }
    @Override public String getName() { return name; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean teleport(Location to) { // also runs the chunk update of the worlds left and entered
        World from = getWorld();
        if (!super.teleport(to)) return false;
        if (from != null && from != to.getWorld()) from.updateChunks();
        to.getWorld().updateChunks();
        return true;
    }
}
