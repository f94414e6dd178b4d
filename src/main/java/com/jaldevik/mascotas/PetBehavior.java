/*
 * Applies each registered pet wolf's behaviour mode. Passive pets have target selection and melee
 * damage cancelled, while a task every 20 ticks, after a 40-tick delay, gives each standing
 * aggressive pet near its owner the nearest hostile from PetTargeting. Ability damage passes
 * through static flags set by abilityDamage: these let it bypass the passive block, and the
 * MONITOR handler uses them to report whether the hit went through. Name-tag use on a pet is
 * limited to the owner or an admin, and an accepted name is adopted a tick later.
 */
package com.jaldevik.mascotas;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class PetBehavior implements Listener {
    static final String AGGRESSIVE = "aggressive";
    static final String PASSIVE = "passive";

    /**
     * Shared between abilityDamage and the two damage handlers. This works because damage() fires
     * its damage event synchronously inside the call.
     */
    private static boolean abilityActive;
    private static Entity abilityTarget;
    private static boolean abilityLanded;

    private final TwoCMascotas plugin;

    PetBehavior(TwoCMascotas plugin) {
        this.plugin = plugin;
    }

    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickAggressive, 40L, 20L);
        // Both checks only log a warning; nothing here changes the configured values.
        if (plugin.getConfig().getInt("talents.speed-amp-per-levels", 2) <= 0) {
            plugin.getLogger().warning(
                    "talents.speed-amp-per-levels debe ser 1 o mayor; se usa 1.");
        }
        if (plugin.getConfig().getDouble("abilities.max-range", 32.0) <= 0) {
            plugin.getLogger().warning("abilities.max-range es 0 o menor: las habilidades "
                    + "no tienen limite de distancia.");
        }
    }

    /** Deals ability damage and reports whether the hit was not cancelled. */
    static boolean abilityDamage(LivingEntity target, double amount, Wolf wolf) {
        abilityActive = true;
        abilityTarget = target;
        // Reset before each hit so the result reflects only this call. The finally block clears
        // the active flag and target even if damage throws.
        abilityLanded = false;
        try {
            target.damage(amount, wolf);
        } finally {
            abilityActive = false;
            abilityTarget = null;
        }
        return abilityLanded;
    }

    /** Stands a switched-to-Passive pet down. */
    static void onModeChanged(UUID petId, String newMode) {
        if (!PASSIVE.equals(newMode)) {
            return;
        }
        // Only a loaded entity is found; an unloaded pet is left as it is.
        if (Bukkit.getEntity(petId) instanceof Wolf wolf) {
            wolf.setTarget(null);
        }
    }

    /** Returns the sitting state, or null if the pet is not a valid loaded wolf. */
    static Boolean sitting(UUID petId) {
        return Bukkit.getEntity(petId) instanceof Wolf wolf && wolf.isValid()
                ? wolf.isSitting() : null;
    }

    /** Toggles stay mode, returning the new state, or null if the pet is not a valid loaded wolf. */
    static Boolean toggleStay(UUID petId) {
        if (!(Bukkit.getEntity(petId) instanceof Wolf wolf) || !wolf.isValid()) {
            return null;
        }
        boolean stay = !wolf.isSitting();
        // The target is cleared before sitting so the wolf does not keep chasing.
        wolf.setTarget(null);
        wolf.setSitting(stay);
        return stay;
    }

    /** Makes the pet stay, preferring the loaded entity over the given one. */
    static void sitAfterTeleport(UUID petId, Wolf announced) {
        // The entity found by id wins, and the announced wolf is used only when the lookup finds
        // no wolf.
        Wolf wolf = Bukkit.getEntity(petId) instanceof Wolf live ? live : announced;
        if (wolf == null || !wolf.isValid()) {
            return;
        }
        wolf.setTarget(null);
        wolf.setSitting(true);
    }

    /** Passive pets never pick a target. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPetTarget(EntityTargetEvent event) {
        // Only non-null targets are blocked, so clearing a passive pet's target still goes
        // through.
        if (event.getTarget() != null && event.getEntity() instanceof Wolf wolf
                && isPet(wolf, PASSIVE)) {
            event.setCancelled(true);
        }
    }

    /** Cancels damage dealt by passive pets, except ability damage. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPassiveAttack(EntityDamageByEntityEvent event) {
        // Checked first so a passive pet's ability hits are not cancelled here.
        if (abilityActive) {
            return;
        }
        if (event.getDamager() instanceof Wolf wolf && isPet(wolf, PASSIVE)) {
            event.setCancelled(true);
            wolf.setTarget(null);
        }
    }

    /** Uses the final result after lower-priority handlers have run. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAbilityHit(EntityDamageByEntityEvent event) {
        // At MONITOR the cancellation state is final. The entity check ignores any other damage
        // event fired during the call.
        if (abilityActive && !event.isCancelled() && abilityTarget != null
                && abilityTarget.equals(event.getEntity())) {
            abilityLanded = true;
        }
    }

    private void tickAggressive() {
        // The radius is clamped to 1..32. The area scanned around the owner is at least 16, for
        // example 16 for radius 10 and 34 for radius 30.
        double radius = Math.max(1.0, Math.min(32.0,
                plugin.getConfig().getDouble("behavior.aggressive-radius", 10.0)));
        boolean ignoreCreepers = plugin.getConfig()
                .getBoolean("behavior.aggressive-ignore-creepers", true);
        double scanRadius = Math.max(16.0, radius + 4.0);
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID ownerId = player.getUniqueId();
            for (Entity entity : player.getNearbyEntities(scanRadius, scanRadius, scanRadius)) {
                // Sitting wolves are skipped, so stay mode is never overridden.
                if (!(entity instanceof Wolf wolf) || !wolf.isTamed() || wolf.isSitting()) {
                    continue;
                }
                UUID petId = wolf.getUniqueId();
                // A wolf is handled only under its own online owner, and only in aggressive mode.
                if (!plugin.isRegisteredPet(petId) || !ownerId.equals(plugin.petOwner(petId))
                        || !AGGRESSIVE.equals(plugin.petBehavior(petId))) {
                    continue;
                }
                LivingEntity current = wolf.getTarget();
                // A living, valid current target is kept rather than replaced by a nearer one.
                if (current != null && current.isValid() && !current.isDead()) {
                    continue;
                }
                LivingEntity hostile = PetTargeting.nearestHostile(
                        wolf, ownerId, radius, ignoreCreepers);
                if (hostile != null) {
                    wolf.setTarget(hostile);
                }
            }
        }
    }

    /** Stops anyone but the owner or an admin from renaming a pet with a named tag. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onNameTagUse(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Wolf wolf)
                || !plugin.isRegisteredPet(wolf.getUniqueId())) {
            return;
        }
        if (!isNamedTag(event.getPlayer(), event.getHand())) {
            return;
        }
        UUID owner = plugin.petOwner(wolf.getUniqueId());
        Player user = event.getPlayer();
        // With no recorded owner, anyone may rename the pet.
        if (owner != null && !owner.equals(user.getUniqueId())
                && !user.hasPermission("mascotas.admin")) {
            event.setCancelled(true);
            plugin.message(user, plugin.text("&cSolo el dueño puede cambiar el nombre de esta mascota.",
                    "&cOnly the owner can rename this pet."));
        }
    }

    /** Adopts the tag's name one tick later, once the wolf has been renamed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNameTagApplied(PlayerInteractEntityEvent event) {
        // Runs at MONITOR with ignoreCancelled, so a rename blocked by onNameTagUse is never
        // adopted.
        if (!(event.getRightClicked() instanceof Wolf wolf)
                || !plugin.isRegisteredPet(wolf.getUniqueId())) {
            return;
        }
        if (!isNamedTag(event.getPlayer(), event.getHand())) {
            return;
        }
        UUID petId = wolf.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The wolf may have died, lost its name or been unregistered during the delay.
            if (!wolf.isValid() || wolf.getCustomName() == null
                    || !plugin.isRegisteredPet(petId)) {
                return;
            }
            plugin.adoptTagName(petId, wolf);
        }, 1L);
    }

    private static boolean isNamedTag(Player player, EquipmentSlot hand) {
        // Checks the hand that made the interaction. Tags without a display name are ignored.
        ItemStack item = hand == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        if (item == null || item.getType() != Material.NAME_TAG) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName();
    }

    private boolean isPet(Wolf wolf, String behavior) {
        UUID petId = wolf.getUniqueId();
        // True only when the pet is registered and its stored mode equals the given one.
        return plugin.isRegisteredPet(petId) && behavior.equals(plugin.petBehavior(petId));
    }
}
