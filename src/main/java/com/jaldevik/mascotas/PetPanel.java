/*
 * Builds and drives the pet's chest menu. open creates a Holder bound to a pet id, draw fills its
 * 36 slots from the pet data, and click acts by slot on talents, abilities, backpack, collector,
 * mode, stay or revive, then redraws. Changes go through set, which writes into the plugin's pet
 * data and marks it dirty so the plugin's own save writes it later. The Holder keeps the pet id
 * the menu acts on. revive swaps that id for the new wolf's, so later clicks on the same open menu
 * follow the revived pet.
 */
package com.jaldevik.mascotas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Panel de la mascota (/mascota): un menú de cofre con su estado y botones para talentos, mochila,
 * recolector, modo, quieta, revivir y habilidades. Cada clic actúa por hueco y el panel se redibuja.
 */
final class PetPanel {

    /** Dueño del menú; al ser de este paquete, PetBackpacks cierra el panel al apagar el plugin. */
    static final class Holder implements InventoryHolder {
        /**
         * Not final because revive rewrites it to the new wolf's UUID, which keeps the still-open
         * menu pointing at the right pet.
         */
        private UUID petId;
        /**
         * Set by open right after the Holder is built, because createInventory needs the holder
         * before the inventory exists.
         */
        private Inventory inventory;

        private Holder(UUID petId) {
            this.petId = petId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Four rows of nine slots. The info icon sits at 4, talents start at 11, backpack through
     * revive take 20 to 24, and abilities start at 29.
     */
    private static final int SIZE = 36;
    private static final int INFO = 4;
    private static final int FIRST_TALENT = 11;
    private static final int BACKPACK = 20;
    private static final int COLLECTOR = 21;
    private static final int MODE = 22;
    private static final int STAY = 23;
    private static final int REVIVE = 24;
    private static final int FIRST_ABILITY = 29;

    /**
     * Icons and names match TwoCMascotas.TALENTS by index, so these three lists keep its order and
     * length: health, regen, speed, damage, pickup.
     */
    private static final List<Material> TALENT_ICONS = List.of(Material.APPLE, Material.GLISTERING_MELON_SLICE,
            Material.FEATHER, Material.IRON_SWORD, Material.HOPPER);
    private static final List<String> TALENTS_ES = List.of("Vida", "Regeneración", "Velocidad", "Daño", "Recolector");
    private static final List<String> TALENTS_EN = List.of("Health", "Regeneration", "Speed", "Damage", "Collector");

    /**
     * Stored ability keys. The slot offset from FIRST_ABILITY indexes this list and every parallel
     * list below, COOLDOWN_SECONDS included.
     */
    private static final List<String> ABILITIES = List.of("health", "speed", "damage", "regen", "charge", "feroz");
    private static final List<Material> ABILITY_ICONS = List.of(Material.GOLDEN_APPLE, Material.SUGAR,
            Material.BLAZE_POWDER, Material.GHAST_TEAR, Material.ARROW, Material.FIRE_CHARGE);
    private static final List<String> ABILITIES_ES = List.of("Curar", "Velocidad", "Fuerza", "Regeneración", "Embestida", "Furia");
    private static final List<String> ABILITIES_EN = List.of("Heal", "Speed", "Strength", "Regeneration", "Charge", "Fury");
    /** Enfriamiento de cada habilidad en segundos, en el orden de ABILITIES. */
    private static final int[] COOLDOWN_SECONDS = {60, 45, 45, 60, 20, 90};
    /**
     * Only the three effect abilities have an entry here; useAbility handles health, charge and
     * feroz before the map is read.
     */
    private static final Map<String, PotionEffectType> EFFECTS = Map.of("speed", PotionEffectType.SPEED,
            "damage", PotionEffectType.STRENGTH, "regen", PotionEffectType.REGENERATION);

    private final TwoCMascotas plugin;
    private final PetBackpacks backpacks;
    private final PetEntityIndex entityIndex;

    PetPanel(TwoCMascotas plugin, PetBackpacks backpacks, PetEntityIndex entityIndex) {
        this.plugin = plugin;
        this.backpacks = backpacks;
        this.entityIndex = entityIndex;
    }

    /**
     * The title is colorized once here, so a rename while the menu is open does not change it.
     */
    void open(Player player, UUID petId) {
        Holder holder = new Holder(petId);
        holder.inventory = Bukkit.createInventory(holder, SIZE,
                plugin.colorize(tr("&2Mascota: &f", "&2Pet: &f") + plugin.petNameOf(petId)));
        draw(holder);
        player.openInventory(holder.inventory);
    }

    /** Un clic ya cancelado en el panel: actúa según el hueco y redibuja. */
    void click(Player player, Holder holder, int slot) {
        // A pet removed from the data while the menu is open closes the menu instead of acting on
        // missing data.
        UUID id = holder.petId;
        if (!plugin.petExists(id)) {
            player.closeInventory();
            return;
        }
        // The five talents occupy slots 11 to 15, and the six abilities occupy slots 29 to 34.
        if (slot >= FIRST_TALENT && slot < FIRST_TALENT + TwoCMascotas.TALENTS.size()) {
            spendPoint(player, id, TwoCMascotas.TALENTS.get(slot - FIRST_TALENT));
        } else if (slot >= FIRST_ABILITY && slot < FIRST_ABILITY + ABILITIES.size()) {
            useAbility(player, id, slot - FIRST_ABILITY);
        } else {
            switch (slot) {
                case BACKPACK -> {
                    // Opening the backpack replaces the panel, so there is nothing to redraw.
                    backpacks.open(player, id, size -> Bukkit.createInventory(null, size,
                            plugin.colorize(tr("&6Mochila de &f", "&6Backpack of &f") + plugin.petNameOf(id))));
                    return;
                }
                case COLLECTOR -> set(id, "pickup", !plugin.petPickupEnabled(id));
                case MODE -> {
                    List<String> modes = TwoCMascotas.BEHAVIORS;
                    // petBehavior only returns members of BEHAVIORS, so indexOf gives 0 to 2 and
                    // the modulo wraps. Passive at index 2 becomes (2 + 1) % 3 = 0, which is
                    // aggressive.
                    String next = modes.get((modes.indexOf(plugin.petBehavior(id)) + 1) % modes.size());
                    set(id, "behavior", next);
                    PetBehavior.onModeChanged(id, next);
                }
                case STAY -> {
                    // A null answer means the wolf is not loaded, so nothing was toggled.
                    if (PetBehavior.toggleStay(id) == null) {
                        send(player, tr("&cTu mascota no está cargada cerca.", "&cYour pet is not loaded nearby."));
                    }
                }
                case REVIVE -> {
                    // Clicking the empty revive slot of a living pet only redraws.
                    if (plugin.petDead(id)) revive(player, holder);
                }
                default -> {
                    // Any other slot, such as the info icon or an empty gap, returns without a
                    // redraw.
                    return;
                }
            }
        }
        draw(holder);
    }

    private void draw(Holder holder) {
        Inventory menu = holder.inventory;
        UUID id = holder.petId;
        // Cleared first so a slot that no longer applies, like the revive totem after a revive,
        // does not linger.
        menu.clear();
        boolean dead = plugin.petDead(id);
        int level = plugin.petLevel(id);
        // Below the cap, XP is shown against the next level's need; for example, level 3 with
        // defaults shows xp/150. At or above the cap it reads MAX.
        String xp = level >= plugin.petMaxLevel() ? tr("MÁX", "MAX") : plugin.petXp(id) + "/" + plugin.petXpNeeded(level);
        menu.setItem(INFO, icon(Material.BONE, "&f" + plugin.petNameOf(id),
                "&7" + tr("Nivel", "Level") + ": &a" + level + "&7/" + plugin.petMaxLevel(),
                "&7XP: &b" + xp,
                "&7" + tr("Puntos", "Points") + ": &e" + plugin.petTalentPoints(id),
                "&7" + tr("Modo", "Mode") + ": &f" + plugin.petBehaviorLabel(id),
                "&7" + tr("Estado", "Status") + ": " + (dead ? tr("&cmuerta", "&cdead") : tr("&aviva", "&aalive"))));
        for (int i = 0; i < TwoCMascotas.TALENTS.size(); i++) {
            menu.setItem(FIRST_TALENT + i, icon(TALENT_ICONS.get(i),
                    "&e" + tr(TALENTS_ES.get(i), TALENTS_EN.get(i)) + " &f" + plugin.petStat(id, TwoCMascotas.TALENTS.get(i)),
                    tr("&7Clic: +1 por 1 punto", "&7Click: +1 for 1 point")));
        }
        menu.setItem(BACKPACK, icon(Material.CHEST, tr("&6Mochila", "&6Backpack"), "&7" + plugin.petCapacityOf(id) + " slots"));
        boolean pickup = plugin.petPickupEnabled(id);
        menu.setItem(COLLECTOR, icon(pickup ? Material.LIME_DYE : Material.GRAY_DYE,
                tr("&eRecolector: ", "&eCollector: ") + (pickup ? tr("&aactivo", "&aon") : tr("&capagado", "&coff"))));
        menu.setItem(MODE, icon(Material.REDSTONE_TORCH, tr("&eModo: &f", "&eMode: &f") + plugin.petBehaviorLabel(id),
                tr("&7Clic: agresiva > alerta > pasiva", "&7Click: aggressive > warn > passive")));
        Boolean sitting = PetBehavior.sitting(id);
        menu.setItem(STAY, icon(Material.LEAD, tr("&eQuieta: ", "&eStay: ") + (sitting == null
                ? tr("&7no cargada", "&7not loaded") : sitting ? tr("&así", "&aon") : tr("&cno", "&coff"))));
        if (dead) {
            menu.setItem(REVIVE, icon(Material.TOTEM_OF_UNDYING, tr("&aRevivir", "&aRevive"), "&7" + cost()));
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < ABILITIES.size(); i++) {
            // Cooldowns are stored as an absolute time in milliseconds. A missing key (0) or a
            // past time gives wait ≤ 0, and the ability reads ready.
            long wait = plugin.petData().getLong(plugin.petDataPath(id, "cooldowns." + ABILITIES.get(i)), 0) - now;
            menu.setItem(FIRST_ABILITY + i, icon(ABILITY_ICONS.get(i), "&b" + tr(ABILITIES_ES.get(i), ABILITIES_EN.get(i)),
                    wait > 0 ? "&c" + seconds(wait) + " s" : tr("&alista", "&aready")));
        }
    }

    private void spendPoint(Player player, UUID id, String talent) {
        int points = plugin.petTalentPoints(id);
        // A point is deducted only when one is available. The two writes below move one point into
        // the talent: 3 points and speed 2 become 2 points and speed 3.
        if (points <= 0) {
            send(player, tr("&cNo quedan puntos de talento.", "&cNo talent points left."));
            return;
        }
        set(id, "points", points - 1);
        set(id, "talents." + talent, plugin.petStat(id, talent) + 1);
    }

    /** Cobra esmeraldas y diamantes, hace aparecer un lobo nuevo y le pasa los datos de la mascota. */
    private void revive(Player player, Holder holder) {
        UUID oldId = holder.petId;
        // Costs default to 8 emeralds and 1 diamond. Both are checked before spawning, but they
        // are removed only after the wolf is known to exist.
        int emeralds = plugin.getConfig().getInt("revive.emerald-cost", 8);
        int diamonds = plugin.getConfig().getInt("revive.diamond-cost", 1);
        PlayerInventory inventory = player.getInventory();
        if (!inventory.containsAtLeast(new ItemStack(Material.EMERALD), emeralds)
                || !inventory.containsAtLeast(new ItemStack(Material.DIAMOND), diamonds)) {
            send(player, tr("&cPara revivirla necesitas ", "&cTo revive it you need ") + cost() + "&c.");
            return;
        }
        Wolf wolf = player.getWorld().spawn(player.getLocation(), Wolf.class);
        // Another plug-in may cancel the spawn (a protected region); the pet then stays dead, unpaid.
        if (!wolf.isValid()) {
            send(player, tr("&cTu mascota no ha podido aparecer aquí.", "&cYour pet could not appear here."));
            return;
        }
        // A zero cost skips removeItem.
        if (emeralds > 0) inventory.removeItem(new ItemStack(Material.EMERALD, emeralds));
        if (diamonds > 0) inventory.removeItem(new ItemStack(Material.DIAMOND, diamonds));
        wolf.setTamed(true);
        wolf.setOwner(player);
        wolf.setCustomName(plugin.petNameOf(oldId));
        PetAppearance.apply(plugin.petData(), plugin.petDataPath(oldId, "appearance"), wolf);
        // Runs while the data still sits under the old id, before movePet copies it to the new
        // wolf's id.
        backpacks.closeAndSync(oldId);
        plugin.movePet(oldId, wolf.getUniqueId());
        // Updating the holder keeps the open panel and its next redraw on the revived pet. The
        // dead flag is then cleared under the new id, since movePet copied the old true value
        // along.
        holder.petId = wolf.getUniqueId();
        set(holder.petId, "dead", false);
        plugin.storeLocation(holder.petId, wolf.getLocation());
        send(player, tr("&f" + plugin.petNameOf(holder.petId) + " &aha vuelto a la vida.",
                "&f" + plugin.petNameOf(holder.petId) + " &ais alive again."));
    }

    /** Cada habilidad necesita la mascota viva y cargada, al dueño cerca y el enfriamiento cumplido. */
    private void useAbility(Player player, UUID id, int index) {
        String ability = ABILITIES.get(index);
        // A dead pet skips the lookup. A live one that the index cannot find counts as not loaded.
        Wolf wolf = plugin.petDead(id) ? null : entityIndex.find(id);
        if (wolf == null) {
            send(player, tr("&cTu mascota tiene que estar viva y cargada.", "&cYour pet must be alive and loaded."));
            return;
        }
        // The world check comes before the distance because Location.distance throws for locations
        // in different worlds.
        double range = plugin.getConfig().getDouble("abilities.max-range", 32.0);
        // A range of 0 or less means no distance limit.
        if (range > 0 && (!wolf.getWorld().equals(player.getWorld())
                || wolf.getLocation().distance(player.getLocation()) > range)) {
            send(player, tr("&cEstás demasiado lejos de tu mascota.", "&cYou are too far from your pet."));
            return;
        }
        String cooldownPath = plugin.petDataPath(id, "cooldowns." + ability);
        // 1,500 ms left is shown as 2 s, since seconds rounds up.
        long wait = plugin.petData().getLong(cooldownPath, 0) - System.currentTimeMillis();
        if (wait > 0) {
            send(player, tr("&eEspera &f", "&eWait &f") + seconds(wait) + tr(" s &epara usarla otra vez.", " s &eto use it again."));
            return;
        }
        boolean landed = switch (ability) {
            case "health" -> {
                AttributeInstance maxHealth = wolf.getAttribute(Attribute.MAX_HEALTH);
                // Heal fills health to the max-health attribute. Without that attribute, health
                // stays as it is, but the ability still counts as used.
                wolf.setHealth(maxHealth == null ? wolf.getHealth() : maxHealth.getValue());
                yield true;
            }
            case "charge" -> charge(id, wolf, range);
            case "feroz" -> feroz(id, wolf);
            default -> {
                // 200 ticks is ten seconds at the normal 20 ticks per second, and amplifier 1 is
                // level II.
                wolf.addPotionEffect(new PotionEffect(EFFECTS.get(ability), 200, 1));
                yield true;
            }
        };
        // Charge and Fury that hit nothing return false, so no cooldown starts. Otherwise the
        // deadline is absolute: Charge (index 4) used at time t is ready at t + 20,000 ms.
        if (!landed) {
            send(player, tr("&cNo hay ningún hostil al alcance: no se ha usado.", "&cNo hostile in reach: not used."));
            return;
        }
        set(id, "cooldowns." + ability, System.currentTimeMillis() + COOLDOWN_SECONDS[index] * 1000L);
        send(player, tr("&aHabilidad usada: &f", "&aAbility used: &f") + tr(ABILITIES_ES.get(index), ABILITIES_EN.get(index)));
    }

    /** Golpea al objetivo vivo de la mascota o, si no tiene, al hostil más cercano a su alcance. */
    private boolean charge(UUID id, Wolf wolf, double range) {
        // The wolf's current target is kept only while it is still valid and alive.
        LivingEntity target = wolf.getTarget();
        if (target == null || !target.isValid() || target.isDead()) {
            // Without a distance limit the search still needs a radius: the default range.
            target = PetTargeting.nearestHostile(wolf, plugin.petOwner(id), range > 0 ? range : 32.0, false);
        }
        // Damage is 6 plus the damage talent, so talent 3 gives 9. Whether it counts depends on
        // abilityDamage reporting a hit.
        return target != null && PetBehavior.abilityDamage(target, 6 + plugin.petStat(id, "damage"), wolf);
    }

    /** Golpea a cada hostil a 5 bloques o menos; cuenta si alguno de los golpes entra. */
    private boolean feroz(UUID id, Wolf wolf) {
        boolean landed = false;
        // getNearbyEntities returns a box; the distance test below trims its corners to a 5-block
        // sphere.
        for (Entity entity : wolf.getNearbyEntities(5, 5, 5)) {
            if (entity instanceof Monster hostile && hostile.isValid() && !hostile.isDead()
                    && hostile.getLocation().distance(wolf.getLocation()) <= 5) {
                // |= evaluates the call every time, so each hostile is hit even after one has
                // landed. Damage is 3 plus half the talent, so talent 3 gives 4.5.
                landed |= PetBehavior.abilityDamage(hostile, 3 + plugin.petStat(id, "damage") / 2.0, wolf);
            }
        }
        return landed;
    }

    /**
     * Reads the same config keys and defaults as revive, so the shown cost matches what is
     * charged.
     */
    private String cost() {
        return plugin.getConfig().getInt("revive.emerald-cost", 8) + tr(" esmeraldas y ", " emeralds and ")
                + plugin.getConfig().getInt("revive.diamond-cost", 1) + tr(" diamantes", " diamonds");
    }

    private void set(UUID id, String key, Object value) {
        plugin.petData().set(plugin.petDataPath(id, key), value);
        // Only marks the data dirty; the write to pets.yml happens in the plugin's save.
        plugin.markDirty();
    }

    private ItemStack icon(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can be null, for example for air; the item is then returned bare.
        if (meta != null) {
            meta.setDisplayName(plugin.colorize(name));
            List<String> lines = new ArrayList<>();
            for (String line : lore) lines.add(plugin.colorize(line));
            meta.setLore(lines);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static long seconds(long millis) {
        // Rounds up, so any fraction of a second counts as a whole one: 1 ms gives 1, 1,000 ms
        // gives 1 and 1,001 ms gives 2.
        return (millis + 999) / 1000;
    }

    private void send(Player player, String msg) {
        plugin.sendPrefixed(player, msg);
    }

    private String tr(String es, String en) {
        return plugin.tr(es, en);
    }
}
