package com.jaldevik.mascotas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;

/**
 * Registro incremental de los lobos cargados, indexado por UUID de entidad.
 *
 * <p>Se actualiza en vivo con EntitiesLoadEvent, EntitiesUnloadEvent y EntitySpawnEvent;
 * una fusión periódica con los lobos de todos los mundos recoge lo que esos eventos
 * no hayan cubierto.
 */
final class PetEntityIndex implements Listener {

    private final Map<UUID, Wolf> loaded = new HashMap<>();

    private int maintenanceCalls;

    /** Carga inicial: lo que ya estaba cargado al habilitar el plugin. */
    void seed() {
        // Clearing first drops stale instances before the full scan.
        loaded.clear();
        merge();
    }

    /** Fusión completa una de cada 5 llamadas. */
    void maintenance() {
        // The full scan runs on the 5th, 10th, 15th call and so on. The counter grows on every
        // call.
        if (++maintenanceCalls % 5 != 0) return;
        merge();
    }

    private void merge() {
        for (World world : Bukkit.getWorlds()) {
            for (Wolf wolf : world.getEntitiesByClass(Wolf.class)) {
                Wolf current = loaded.get(wolf.getUniqueId());
                // no pisar una entrada válida
                if (current == null || !current.isValid()) {
                    loaded.put(wolf.getUniqueId(), wolf);
                }
            }
        }
    }

    /**
     * Lobo cargado y válido con ese UUID, o null. Si la entrada está muerta o falta,
     * se busca la entidad por UUID y se actualiza el registro.
     */
    Wolf find(UUID petId) {
        if (petId == null) return null;
        Wolf cached = loaded.get(petId);
        if (cached != null) {
            if (cached.isValid()) return cached;
            // no válido pero no muerto (p. ej. descargado): se conserva la entrada
            if (!cached.isDead()) return null;
        }
        if (Bukkit.getEntity(petId) instanceof Wolf wolf && wolf.isValid()) {
            loaded.put(petId, wolf); // actualizar el registro para la siguiente consulta
            return wolf;
        }
        // entrada muerta sin sustituto: se quita del registro
        if (cached != null) loaded.remove(petId);
        return null;
    }

    /** Lobos del registro que siguen cargados y válidos. */
    List<Wolf> loadedWolves() {
        List<Wolf> out = new ArrayList<>(loaded.size());
        // copia de las claves: find() puede modificar el mapa
        for (UUID id : new ArrayList<>(loaded.keySet())) {
            Wolf wolf = find(id);
            if (wolf != null) out.add(wolf);
        }
        return out;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Wolf wolf) loaded.put(wolf.getUniqueId(), wolf);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        // solo se quita la entrada si sigue apuntando a esta misma entidad
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Wolf wolf) {
                // The two-argument remove deletes the entry only if it maps to this exact object.
                // A newer instance under the same UUID stays.
                loaded.remove(wolf.getUniqueId(), wolf);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (event.getEntity() instanceof Wolf wolf) {
            // Spawn and load events always overwrite the entry with the newest instance.
            loaded.put(wolf.getUniqueId(), wolf);
        }
    }
}
