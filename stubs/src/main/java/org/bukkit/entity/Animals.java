// Stand-in for the Bukkit API: an animal, adult or baby.
package org.bukkit.entity;

public class Animals extends Mob {
    private boolean adult = true;
    public boolean isAdult() { return adult; }
    public void setBaby() { adult = false; }
    public void setAdult() { adult = true; }
}
