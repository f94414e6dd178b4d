// Stand-in for the Bukkit API: a hostile mob.
package org.bukkit.entity;

public class Monster extends Mob { }
