package com.jaldevik.mascotas;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Wolf;

/** Elige el hostil al que ataca una mascota agresiva o su Embestida. */
final class PetTargeting {

    private PetTargeting() {}

    /**
     * El Monster vivo y válido más cercano dentro del radio que el lobo ve, o null. Los creepers se
     * saltan si se pide, para que la mascota no los haga estallar junto al dueño.
     */
    static LivingEntity nearestHostile(Wolf wolf, UUID ownerId, double radius, boolean ignoreCreepers) {
        Location from = wolf.getLocation();
        LivingEntity nearest = null;
        double best = radius * radius;
        for (Entity entity : wolf.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Monster hostile) || !hostile.isValid() || hostile.isDead()
                    || (ignoreCreepers && hostile instanceof Creeper)) {
                continue;
            }
            double distance = from.distanceSquared(hostile.getLocation());
            // The nearest one within the sphere wins; the box from getNearbyEntities has corners.
            if (distance <= best && wolf.hasLineOfSight(hostile)) {
                nearest = hostile;
                best = distance;
            }
        }
        return nearest;
    }
}
