/*
 * Checks what a selected pet does in the world: XP from kills and its farm rules, death, the
 * passive task, combat talents, behaviour modes, renaming, spawn tagging, item collection and
 * nether factors. Each test starts from the fixture's Steve and his tamed wolf, which select has
 * already registered. The tests drive the plug-in by firing events, damaging entities, clicking
 * menu slots and advancing ticks, then read results back through the plug-in's query methods and
 * its petData. Settings go through cfg, while per-pet values such as talents and inventory are
 * written straight into petData.
 */
package com.jaldevik.mascotas;

import static org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldTest extends PluginFixture {

    /**
     * UUID of the wolf, as selectWolf returns it after Steve runs petselect; every petData path
     * and plug-in query in these tests is keyed by it.
     */
    UUID id;

    @BeforeEach
    void select() {
        id = selectWolf();
    }

    /** Sets keys, writes config.yml and reloads it as an admin would: the rules are cached at reload. */
    void cfg(Object... kv) {
        // kv alternates key and value, and every even index is cast to String, so an odd count
        // throws ArrayIndexOutOfBoundsException and a non-string key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) plugin.getConfig().set((String) kv[i], kv[i + 1]);
        plugin.saveConfig();
        // The reload is run from the console sender, and its reply is discarded.
        run(Bukkit.getConsoleSender(), "mascota recargar");
    }

    void data(String key, Object value) {
        // Writes into the plug-in's pet data in memory, with no save and no reload.
        plugin.petData().set(plugin.petDataPath(id, key), value);
    }

    String data(String key) {
        // Reads with getString, so stored numbers come back as text, for example "5.5" for
        // location.x.
        return plugin.petData().getString(plugin.petDataPath(id, key));
    }

    <T extends LivingEntity> T mob(Class<T> type, SpawnReason reason) {
        // Every mob spawns at (2, 64, 5), about 2.1 blocks from the wolf's starting spot (0.5, 64,
        // 3.5).
        return world.spawn(new Location(world, 2, 64, 5), type, reason);
    }

    Item drop(Material type, int amount) {
        // The drop lands half a block along x from wherever the wolf stands at the time of the
        // call.
        return world.dropItem(wolf.getLocation().add(0.5, 0, 0), new ItemStack(type, amount));
    }

    int stored(Material type) {
        // Sums the stored inventory list for one material, or for all materials when type is null;
        // each entry is cast to ItemStack.
        return plugin.petData().getList(plugin.petDataPath(id, "inventory")).stream().map(o -> (ItemStack) o)
                .filter(s -> type == null || s.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    double attr(Attribute attribute) {
        // getValue gives the attribute's final value, so it includes any modifiers the plug-in
        // applies, not only the base value.
        return wolf.getAttribute(attribute).getValue();
    }

    static void call(Event event) {
        // Fires the event through the plugin manager so the plug-in's listeners handle it before
        // the test reads its cancelled flag.
        Bukkit.getPluginManager().callEvent(event);
    }

    @Test
    void petKillGivesVictimMaxHealthAsXpWithLevelUpsUpToTheDailyCap() {
        cfg("language", "en", "anti-farm.xp-daily-cap-per-pet", 250);
        // A victim with 20 max health, killed by the wolf, gives exactly 20 XP.
        mob(Monster.class, NATURAL).damage(20, wolf);
        assertEquals(20, plugin.petXp(id));
        Monster boss = mob(Monster.class, NATURAL);
        boss.getAttribute(Attribute.MAX_HEALTH).setBaseValue(300);
        boss.setHealth(300);
        boss.damage(300, wolf);
        // 20 + 230 allowed = 250 = 100 (level 2) + 125 (level 3) + 25
        assertEquals(3, plugin.petLevel(id));
        assertEquals(25, plugin.petXp(id));
        // Going from level 1 to level 3 is two level-ups, and the pet ends with two talent points.
        assertEquals(2, plugin.petTalentPoints(id));
        assertTrue(received(steve, 0).contains("reached level 3"));
        assertTrue(run(steve, "mascota info").contains("Today: XP 250/250"));
    }

    @Test
    void petDeathIsRecordedClosesItsBackpackAndBlocksCalling() {
        run(steve, "mascota");
        // Slot 20 of the menu opened by /mascota opens the backpack, and the wolf's death must
        // close it again.
        steve.click(20);
        assertNotNull(steve.getOpenInventory());
        // Collar and position change just before the death, so the stored values prove they were
        // saved at death and not at selection.
        wolf.setCollarColor(DyeColor.BLUE);
        wolf.teleport(new Location(world, 5.5, 64, 7.5));
        // Messages sent before the death are skipped, so only the death notice is checked.
        int seen = steve.getReceivedMessages().size();
        // 100 damage is well above the wolf's 40 health, so this kills it.
        wolf.damage(100);
        assertTrue(plugin.petDead(id));
        assertEquals("5.5", data("location.x"));
        assertEquals("BLUE", data("appearance.collar"));
        assertNull(steve.getOpenInventory());
        assertTrue(received(steve, seen).contains("Revívela desde /mascota"));
        assertTrue(run(steve, "mascota llamar").contains("Tu mascota está muerta"));
    }

    @Test
    void passiveTaskStoresTreasureCollectsItemsAppliesTalentsAndLocation() {
        cfg("passives.treasure-chance", 1.0);
        data("talents.health", 2);
        data("talents.speed", 4);
        data("talents.regen", 2);
        data("talents.pickup", 2);
        // Moving the wolf to x 4.5 lets the saved location.x show that the passive task wrote the
        // position.
        wolf.teleport(new Location(world, 4.5, 64, 3.5));
        wolf.setHealth(30);
        Item bone = drop(Material.BONE, 3);
        Bukkit.tick(40);
        // Two health points raise the base 40 by 4 each: 40 + 2 × 4 = 48.
        assertEquals(48, attr(Attribute.MAX_HEALTH));
        // From the base speed of 0.3, seen in the nether test with no talent, each speed point
        // adds 0.015: 0.3 + 4 × 0.015 = 0.36.
        assertEquals(0.36, attr(Attribute.MOVEMENT_SPEED), 1e-9);
        // Regen level 2 heals the wolf from 30 to 31 within these 40 ticks.
        assertEquals(31, wolf.getHealth());
        assertTrue(bone.isDead());
        assertEquals(3, stored(Material.BONE));
        // The total of 4 is the 3 bones plus one treasure item, since treasure-chance is 1.0.
        assertEquals(4, stored(null));
        assertEquals("4.5", data("location.x"));
    }

    @Test
    void petHitGainsDamageTalentAndVitalLinkMovesOwnerDamageToThePet() {
        data("talents.damage", 3);
        Monster zombie = mob(Monster.class, NATURAL);
        zombie.damage(2, wolf);
        // The hit deals the base 2 plus 3 from the damage talent, so 5 comes off 20.
        assertEquals(15, zombie.getHealth());
        steve.damage(8);
        // Of Steve's 8 damage he keeps 6, and the other 2 move to the wolf, which drops from 40 to
        // 38.
        assertEquals(14, steve.getHealth());
        assertEquals(38, wolf.getHealth());
    }

    @Test
    void aggressivePetTargetsNearestNonCreeperPassivePetOnlyDealsAbilityDamage() {
        Creeper creeper = world.spawn(new Location(world, 1.5, 64, 3.5), Creeper.class);
        Monster far = world.spawn(new Location(world, 0.5, 64, 9.5), Monster.class);
        Monster near = world.spawn(new Location(world, 0.5, 64, 7.5), Monster.class);
        run(steve, "mascota");
        // Two clicks on slot 22 switch the mode to aggressive, and two more switch it to passive.
        steve.click(22);
        steve.click(22);
        assertEquals("aggressive", plugin.petBehavior(id));
        Bukkit.tick(40);
        // The creeper is nearest at one block from the wolf, yet the target is near at four blocks
        // rather than far at six.
        assertSame(near, wolf.getTarget());
        steve.click(22);
        steve.click(22);
        assertEquals("passive", plugin.petBehavior(id));
        assertNull(wolf.getTarget());
        EntityTargetEvent target = new EntityTargetEvent(wolf, far);
        // While the pet is passive, its own target event is cancelled.
        call(target);
        assertTrue(target.isCancelled());
        far.damage(4, wolf);
        // A passive pet's plain hit takes nothing off far's 20 health.
        assertEquals(20, far.getHealth());
        steve.click(33); // Charge: strikes the nearest hostile, creepers included
        // The charge deals 6 damage, taking the creeper from 20 to 14.
        assertEquals(14, creeper.getHealth());
    }

    @Test
    void foreignNameTagIsCancelledOwnersRenamesThePetOneTickLater() {
        ItemStack tag = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = tag.getItemMeta();
        meta.setDisplayName("Rex");
        tag.setItemMeta(meta);
        Player alex = Bukkit.addPlayer("Alex", new Location(world, 2, 64, 2));
        alex.getInventory().setItemInMainHand(tag);
        PlayerInteractEntityEvent foreign = new PlayerInteractEntityEvent(alex, wolf, EquipmentSlot.HAND);
        call(foreign);
        assertTrue(foreign.isCancelled());
        // Alex is not the owner, so his tag use is cancelled and he gets the owner-only message.
        assertTrue(received(alex, 0).contains("Solo el dueño"));
        steve.getInventory().setItemInMainHand(tag.clone());
        PlayerInteractEntityEvent own = new PlayerInteractEntityEvent(steve, wolf, EquipmentSlot.HAND);
        call(own);
        assertFalse(own.isCancelled());
        wolf.setCustomName("Rex"); // what the server does with an uncancelled tag
        // Right after the rename the stored name is still the default Lobo; it follows the
        // entity's name only on the next tick.
        assertEquals("Lobo", plugin.petNameOf(id));
        Bukkit.tick();
        assertEquals("Rex", plugin.petNameOf(id));
    }

    @Test
    void blockedSpawnsAndTransformResultsAreTaggedAndIndexFollowsChunks() {
        NamespacedKey key = new NamespacedKey(plugin, "spawn-reason");
        Monster caged = mob(Monster.class, SPAWNER);
        Monster natural = mob(Monster.class, NATURAL);
        Monster drowned = mob(Monster.class, DROWNED);
        // The transform result inherits the SPAWNER tag of its source, even though drowned was
        // spawned with reason DROWNED.
        call(new EntityTransformEvent(caged, List.of(drowned)));
        assertEquals("SPAWNER", caged.getPersistentDataContainer().get(key, PersistentDataType.STRING));
        assertEquals("SPAWNER", drowned.getPersistentDataContainer().get(key, PersistentDataType.STRING));
        // NATURAL is not a blocked reason here, so that mob gets no tag.
        assertFalse(natural.getPersistentDataContainer().has(key));

        data("talents.health", 1);
        // Moving Steve far off and back puts the wolf's area through a chunk change, and the
        // passive task must still find the wolf and apply one health point: 40 + 4 = 44.
        steve.teleport(new Location(world, 1000, 64, 1000));
        steve.teleport(new Location(world, 0.5, 64, 0.5));
        Bukkit.tick(40);
        assertEquals(44, attr(Attribute.MAX_HEALTH));
    }

    @Test
    void farmedVictimsGiveNoXpUntilTheirReasonIsUnblocked() throws Exception {
        Monster cured = mob(Monster.class, CURED);
        call(new EntityTransformEvent(mob(Monster.class, BREEDING), List.of(cured)));
        Animals pup = mob(Animals.class, NATURAL);
        pup.setBaby();
        Monster later = mob(Monster.class, SPAWNER);
        // With the default rules, a spawner mob, a CURED result of a BREEDING mob and a baby
        // animal all give no XP.
        mob(Monster.class, SPAWNER).damage(20, wolf);
        cured.damage(20, wolf);
        pup.damage(20, wolf);
        assertEquals(0, plugin.petXp(id));
        cfg("anti-farm.blocked-spawn-reasons", List.of("BREEDING"));
        // later was tagged SPAWNER before the reload, and with only BREEDING blocked its kill now
        // gives 20, so the reason is checked against the rules at kill time.
        later.damage(20, wolf);
        assertEquals(20, plugin.petXp(id));

        // A config.yml that does not parse at start leaves the default rules in force, not none.
        Bukkit.getPluginManager().disablePlugin(plugin);
        // An unclosed list makes config.yml fail to parse on the next start.
        Files.writeString(new File(folder, "config.yml").toPath(), "max-level: [\n");
        start();
        mob(Monster.class, SPAWNER).damage(20, wolf);
        // XP stays at 20: the earlier XP survives the restart, and under the default rules the
        // spawner kill adds none.
        assertEquals(20, plugin.petXp(id));
    }

    @Test
    void collectorFollowsFilterModesOwnersForeignDeathsAndDisabledWorlds() {
        data("talents.pickup", 2);
        cfg("passives.treasure-chance", 0.0, "collector.materials", List.of("DIRT"),
                "collector.death-drop-protection-radius", 1);
        Player alex = Bukkit.addPlayer("Alex", wolf.getLocation().add(-2, 0, 0));
        alex.getInventory().addItem(new ItemStack(Material.APPLE));
        alex.damage(20);
        // At this point the only Item in the world is the apple that Alex dropped when he died,
        // two blocks from the wolf.
        Item apple = world.getEntitiesByClass(Item.class).iterator().next();
        Item dirt = drop(Material.DIRT, 1);
        Item owned = drop(Material.BONE, 1);
        owned.setOwner(alex.getUniqueId());
        Item feather = drop(Material.FEATHER, 1);
        Bukkit.tick(40);
        assertTrue(feather.isDead());
        // With no filter-mode set, the listed DIRT stays and the feather is taken; an item owned
        // by Alex and a death drop inside the protection radius also stay.
        assertFalse(dirt.isDead() || owned.isDead() || apple.isDead());

        cfg("collector.filter-mode", "whitelist");
        Item second = drop(Material.FEATHER, 1);
        Bukkit.tick(40);
        // In whitelist mode the list turns around: DIRT is taken and the feather is left.
        assertTrue(dirt.isDead());
        assertFalse(second.isDead());

        cfg("collector.filter-mode", "off", "collector.disabled-worlds", List.of("WORLD"));
        Bukkit.tick(40);
        // The upper-case WORLD still stops the collector in "world", so disabled-worlds entries
        // match without regard to case.
        assertFalse(second.isDead() || owned.isDead() || apple.isDead());
        // The backpack holds the first feather and the dirt.
        assertEquals(2, stored(null));
    }

    @Test
    void fullBackpackLeavesWhatDoesNotFitAndTreasureStopsAtTheDailyCap() {
        cfg("passives.treasure-chance", 1.0, "anti-farm.treasure-daily-cap-per-pet", 2);
        data("talents.pickup", 1);
        // The backpack is full apart from the pearl stack; pearls stack to 16, so 6 go in and 20 -
        // 6 = 14 stay on the ground.
        List<ItemStack> full = new ArrayList<>(Collections.nCopies(5, new ItemStack(Material.DIRT, 64)));
        full.add(new ItemStack(Material.ENDER_PEARL, 10));
        data("inventory", full);
        Item pearls = drop(Material.ENDER_PEARL, 20);
        Bukkit.tick(120);
        assertEquals(16, stored(Material.ENDER_PEARL));
        assertEquals(14, pearls.getItemStack().getAmount());
        // Treasure that found no room lies on the wolf's own spot, and over 120 ticks the daily
        // cap of 2 holds.
        List<Item> treasure = new ArrayList<>(world.getEntitiesByClass(Item.class));
        treasure.remove(pearls);
        assertEquals(2, treasure.size());
        for (Item item : treasure) assertEquals(0, item.getLocation().distance(wolf.getLocation()));
    }

    @Test
    void netherFactorsScaleSpeedAndHitsOnlyInTheNether() {
        cfg("nether.speed-factor", 0.5, "nether.damage-factor", 2.0);
        Monster here = mob(Monster.class, NATURAL);
        here.damage(3, wolf);
        // Outside the nether the factor is ignored: the hit takes off only 3.
        assertEquals(17, here.getHealth());
        Bukkit.tick(40);
        assertEquals(0.3, attr(Attribute.MOVEMENT_SPEED), 1e-9);
        wolf.teleport(new Location(nether, 0.5, 64, 3.5));
        steve.teleport(new Location(nether, 0.5, 64, 0.5));
        Monster there = nether.spawn(new Location(nether, 2, 64, 5), Monster.class);
        there.damage(3, wolf);
        // In the nether the hit is doubled: 3 × 2.0 = 6, so 20 - 6 = 14.
        assertEquals(14, there.getHealth());
        Bukkit.tick(40);
        // The nether speed factor halves the base speed: 0.3 × 0.5 = 0.15.
        assertEquals(0.15, attr(Attribute.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void vitalLinkSkipsAPetLoadedInAnotherWorld() {
        wolf.teleport(new Location(nether, 0.5, 64, 3.5));
        Bukkit.addPlayer("Alex", new Location(nether, 0.5, 64, 0.5));
        // With the wolf in a different world from Steve, he takes the full 4 and the wolf keeps
        // its 40 health.
        steve.damage(4);
        assertEquals(16, steve.getHealth());
        assertEquals(40, wolf.getHealth());
    }
}
