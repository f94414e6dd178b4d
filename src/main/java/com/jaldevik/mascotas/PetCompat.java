package com.jaldevik.mascotas;

import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.util.RayTraceResult;

/**
 * Helpers compartidos: quién es el dueño de un animal domesticado y a qué lobo
 * apunta un jugador.
 */
final class PetCompat {

    private PetCompat() {}

    /**
     * UUID del dueño, o null si no está domesticado o no tiene dueño.
     */
    static UUID ownerId(Tameable tameable) {
        // An untamed animal yields null even if it has an owner set.
        if (tameable == null || !tameable.isTamed()) return null;
        AnimalTamer owner = tameable.getOwner();
        return owner == null ? null : owner.getUniqueId();
    }

    /**
     * Lobo en la mira del jugador dentro del alcance, o null. El rayo sale de los ojos,
     * ignora fluidos y al propio jugador.
     */
    static Wolf targetWolf(Player player, double range) {
        Location start = player.getEyeLocation();
        // The ray ignores passable blocks and widens entity hitboxes by 0.2. The filter excludes
        // the player, who stands at the ray's origin.
        RayTraceResult hit = player.getWorld().rayTrace(start, start.getDirection(), range,
                FluidCollisionMode.NEVER, true, 0.2, entity ->
                        entity instanceof Wolf && !entity.equals(player));
        // If the ray hits a block first, there is no hit entity and the result is null.
        return hit != null && hit.getHitEntity() instanceof Wolf wolf ? wolf : null;
    }
}
