// Stand-in for the Bukkit API: entity attributes.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, MOVEMENT_SPEED }
