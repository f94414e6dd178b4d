// Stand-in for the Bukkit API: an animal that can be tamed.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();
    void setTamed(boolean tamed);
    AnimalTamer getOwner();
    void setOwner(AnimalTamer owner);
}
