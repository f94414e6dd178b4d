/*
 * Drives the pet panel inventory: a test opens it with /mascota, clicks slots as Steve and reads
 * back item text, chat replies and the pet data store. The helpers return only the messages a
 * click causes, turn a slot's name and lore into plain text, and read an ability's cooldown end
 * time with 0 when unset. In this layout slot 4 holds the info item, 11–15 the talents, 20 the
 * backpack, 21 the collector, 22 the mode, 23 stay, 24 revive and 29–34 the abilities.
 */
package com.jaldevik.mascotas;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class PanelTest extends PluginFixture {

    /**
     * Counting messages before the click means received returns only the replies that click
     * produced.
     */
    String click(int slot) {
        int seen = steve.getReceivedMessages().size();
        steve.click(slot);
        return received(steve, seen);
    }

    static String console(String line) {
        return run(Bukkit.getConsoleSender(), line);
    }

    UUID openPanel() {
        UUID id = selectWolf();
        run(steve, "mascota");
        return id;
    }

    Inventory menu() {
        return steve.getOpenInventory();
    }

    String text(int slot) {
        ItemStack item = menu().getItem(slot);
        // The display name and the lore list are joined before the colour codes are stripped, so
        // checks see plain text.
        return ChatColor.stripColor(item.getItemMeta().getDisplayName() + "\n" + item.getItemMeta().getLore());
    }

    long cooldown(UUID id, String ability) {
        return plugin.petData().getLong(plugin.petDataPath(id, "cooldowns." + ability), 0);
    }

    /**
     * Every hostile is spawned at x 0.5; only z varies, which sets whether it falls inside an
     * ability's reach.
     */
    Monster hostile(double z) {
        return world.spawn(new Location(world, 0.5, 64, z), Monster.class);
    }

    @Test
    void mascotaOpensThePanelOfTheAutoSelectedPetAndClicksMoveNothing() {
        // Without a selected pet, /mascota only replies with a hint and opens no inventory.
        assertTrue(run(steve, "mascota").contains("/petselect"));
        assertNull(menu());
        UUID id = selectWolf();
        console("mascota admin addpoints Steve 2");
        // Removing Steve's player entry erases his saved selection, so /mascota has to select the
        // pet again by itself.
        plugin.petData().set("players." + steve.getUniqueId(), null);
        run(steve, "mascota");
        assertEquals(id, plugin.selectedPet(steve.getUniqueId()));
        assertInstanceOf(PetPanel.Holder.class, menu().getHolder());
        String info = text(4);
        for (String part : new String[] {"Lobo", "Nivel: 1/50", "XP: 0/100", "Puntos: 2", "Modo: Alerta", "Estado: viva"}) {
            assertTrue(info.contains(part), info);
        }
        // Clicking the info item must leave the bone in place and the cursor empty.
        steve.click(4);
        assertEquals(Material.BONE, menu().getItem(4).getType());
        assertTrue(steve.getItemOnCursor().getType().isAir());
        // Dirt held on the cursor is not placed into an empty panel slot.
        steve.setItemOnCursor(new ItemStack(Material.DIRT));
        steve.click(0);
        assertNull(menu().getItem(0));
        assertEquals(Material.DIRT, steve.getItemOnCursor().getType());
    }

    @Test
    void talentButtonsSpendOnePointEachAndInfoShowsThem() {
        UUID id = openPanel();
        console("mascota admin addpoints Steve 5");
        // Each talent click spends a point without sending any chat reply.
        for (int slot = 11; slot <= 15; slot++) {
            assertEquals("", click(slot));
        }
        assertEquals(0, plugin.petTalentPoints(id));
        for (String talent : TwoCMascotas.TALENTS) {
            assertEquals(1, plugin.petStat(id, talent), talent);
        }
        // With no points left, a click is refused and the stat stays at 1.
        assertTrue(click(11).contains("No quedan puntos"));
        assertEquals(1, plugin.petStat(id, "health"));
        assertTrue(text(11).startsWith("Vida 1"), text(11));
        // With no backpack points five slots are open (slots 5–8 are locked), so one point gives
        // 6.
        assertTrue(text(20).contains("6 slots"), text(20));
        String info = run(steve, "mascota info");
        assertTrue(info.contains("Vida 1 | Regeneración 1 | Velocidad 1 | Daño 1"), info);
        assertTrue(info.contains("Recolector 1 (activo) | Mochila 6 slots"), info);
    }

    @Test
    void backpackKeepsItemsAcrossCloseAndRestartAndLocksTheRest() {
        openPanel();
        steve.click(20);
        // At zero points the backpack is 9 slots with slots 5–8 locked behind glass panes.
        assertEquals(9, menu().getSize());
        for (int slot = 5; slot < 9; slot++) {
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu().getItem(slot).getType());
        }
        steve.setItemOnCursor(new ItemStack(Material.DIAMOND, 3));
        steve.click(0);
        // Clicking a locked pane with an empty cursor neither takes nor moves it.
        steve.click(6);
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu().getItem(6).getType());
        assertTrue(steve.getItemOnCursor().getType().isAir());
        steve.closeInventory();
        Bukkit.tick();
        // Closing, ticking and restarting the plugin shows that the backpack contents persist.
        stop();
        start();
        run(steve, "mascota");
        steve.click(20);
        assertEquals(new ItemStack(Material.DIAMOND, 3), menu().getItem(0));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu().getItem(5).getType());
    }

    @Test
    void collectorModeAndStayButtonsToggle() {
        UUID id = openPanel();
        steve.click(21);
        assertFalse(plugin.petPickupEnabled(id));
        assertTrue(text(21).contains("apagado"));
        steve.click(21);
        assertTrue(plugin.petPickupEnabled(id));
        // Giving the wolf a target first lets the passive switch show that it clears that target.
        wolf.setTarget(hostile(8.5));
        steve.click(22);
        assertEquals("passive", plugin.petBehavior(id));
        assertNull(wolf.getTarget());
        assertTrue(text(4).contains("Modo: Pasiva"));
        // The mode cycles passive, aggressive, warn, with warn shown as Alerta.
        steve.click(22);
        assertEquals("aggressive", plugin.petBehavior(id));
        steve.click(22);
        assertEquals("warn", plugin.petBehavior(id));
        steve.click(23);
        assertTrue(wolf.isSitting());
        assertTrue(text(23).contains("Quieta: sí"), text(23));
        steve.click(23);
        assertFalse(wolf.isSitting());
    }

    @Test
    void reviveChargesTheCostAndMovesThePetToANewWolf() {
        // The name, collar and variant are set before death so the revived wolf can be compared
        // against them.
        wolf.setCustomName("Rex");
        wolf.setCollarColor(DyeColor.BLUE);
        wolf.setVariant(Wolf.Variant.SNOWY);
        UUID oldId = openPanel();
        console("mascota admin setlevel Steve 7");
        console("mascota admin addpoints Steve 1");
        // A damage talent point and two bones in the backpack are set up so their transfer to the
        // new wolf can be checked.
        steve.click(14);
        steve.click(20);
        steve.setItemOnCursor(new ItemStack(Material.BONE, 2));
        steve.click(0);
        steve.closeInventory();
        wolf.damage(1000);
        Bukkit.tick();
        run(steve, "mascota");
        assertTrue(text(4).contains("Estado: muerta"));
        // Abilities are refused while the pet is dead.
        assertTrue(click(29).contains("viva y cargada"));
        // At level 7 reviving needs 8 emeralds and 1 diamond.
        assertTrue(click(24).contains("necesitas 8 esmeraldas y 1 diamantes"));
        steve.getInventory().addItem(new ItemStack(Material.EMERALD, 10), new ItemStack(Material.DIAMOND, 2));
        // A spawn that another plug-in cancels takes nothing and leaves the pet dead.
        boolean[] blocked = {false};
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onSpawn(CreatureSpawnEvent event) {
                // Only the first spawn is cancelled, so the second revive attempt succeeds.
                if (!blocked[0]) event.setCancelled(blocked[0] = true);
            }
        }, plugin);
        // The cancelled spawn charges nothing: afterwards 10 − 8 leaves exactly 2 emeralds and 2 −
        // 1 leaves one diamond.
        assertTrue(click(24).contains("no ha podido aparecer"));
        assertTrue(plugin.petDead(oldId));
        assertTrue(click(24).contains("Rex ha vuelto a la vida"));
        assertTrue(steve.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), 2));
        assertFalse(steve.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), 3));
        assertFalse(steve.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 2));
        // The old wolf is dead, so the only wolf left in the world is the revived one.
        Wolf revived = world.getEntitiesByClass(Wolf.class).iterator().next();
        UUID newId = revived.getUniqueId();
        assertNotEquals(oldId, newId);
        assertTrue(revived.isTamed());
        assertSame(steve, revived.getOwner());
        assertEquals(0, revived.getLocation().distance(steve.getLocation()), 1e-9);
        assertEquals("Rex", revived.getCustomName());
        assertEquals(DyeColor.BLUE, revived.getCollarColor());
        assertSame(Wolf.Variant.SNOWY, revived.getVariant());
        // The old UUID is dropped and the level, talents, selection and backpack move to the new
        // UUID.
        assertFalse(plugin.petExists(oldId));
        assertFalse(plugin.petDead(newId));
        assertEquals(7, plugin.petLevel(newId));
        assertEquals(1, plugin.petStat(newId, "damage"));
        assertEquals(newId, plugin.selectedPet(steve.getUniqueId()));
        steve.click(20);
        assertEquals(new ItemStack(Material.BONE, 2), menu().getItem(0));
    }

    @Test
    void reviveNeedsBothEmeraldsAndDiamonds() {
        openPanel();
        wolf.damage(1000);
        Bukkit.tick();
        steve.getInventory().addItem(new ItemStack(Material.EMERALD, 8));
        // Eight emeralds with no diamond are refused, and so are seven emeralds with one diamond;
        // nothing spawns and the remaining emeralds stay.
        assertTrue(click(24).contains("necesitas"));
        steve.getInventory().removeItem(new ItemStack(Material.EMERALD, 1));
        steve.getInventory().addItem(new ItemStack(Material.DIAMOND, 1));
        assertTrue(click(24).contains("necesitas"));
        assertEquals(0, world.getEntitiesByClass(Wolf.class).size());
        assertTrue(steve.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), 7));
    }

    @Test
    void abilitiesActStartCooldownsAndRefuseWithoutTarget() {
        UUID id = openPanel();
        wolf.setHealth(10);
        assertTrue(click(29).contains("Habilidad usada: Curar"));
        // Heal raises the wolf's health from 10 to 40.
        assertEquals(40, wolf.getHealth());
        PotionEffectType[] effects = {PotionEffectType.SPEED, PotionEffectType.STRENGTH, PotionEffectType.REGENERATION};
        // Speed, strength and regeneration are each applied for 200 ticks at amplifier 1.
        for (int i = 0; i < 3; i++) {
            click(30 + i);
            PotionEffect effect = wolf.getPotionEffect(effects[i]);
            assertEquals(200, effect.getDuration());
            assertEquals(1, effect.getAmplifier());
        }
        assertTrue(click(33).contains("No hay ningún hostil"));
        Monster far = hostile(11.5);
        // Feroz does not reach the hostile at z 11.5, and a refusal starts no cooldown.
        assertTrue(click(34).contains("No hay ningún hostil"));
        assertEquals(0, cooldown(id, "charge"));
        assertEquals(0, cooldown(id, "feroz"));
        // Charge reaches that farther hostile.
        click(33);
        assertEquals(14, far.getHealth());
        Monster near = hostile(6.5);
        // Feroz hits only the hostile at z 6.5, leaving the farther one unchanged.
        click(34);
        assertEquals(17, near.getHealth());
        assertEquals(14, far.getHealth());
        int[] seconds = {60, 45, 45, 60, 20, 90};
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            String ability = new String[] {"health", "speed", "damage", "regen", "charge", "feroz"}[i];
            // Each cooldown is stored as an end time in epoch milliseconds, and a repeat click
            // reports its length in seconds; a 2-second tolerance covers the time the clicks take.
            assertEquals(now + seconds[i] * 1000L, cooldown(id, ability), 2000, ability);
            assertTrue(click(29 + i).contains("Espera " + seconds[i] + " s"), ability);
        }
        // Resetting charge lets it fire at once, taking the nearer hostile from 17 to 11.
        console("mascota admin cdreset Steve charge");
        assertTrue(click(33).contains("Habilidad usada"));
        assertEquals(11, near.getHealth());
    }

    @Test
    void abilityTooFarIsRefusedUnlessRangeIsZero() {
        UUID id = openPanel();
        steve.teleport(new Location(world, 0.5, 64, 40.5));
        // At 40 blocks away the ability is refused and no cooldown starts.
        assertTrue(click(29).contains("demasiado lejos"));
        assertEquals(0, cooldown(id, "health"));
        // A max-range of 0 turns the distance check off.
        plugin.getConfig().set("abilities.max-range", 0);
        assertTrue(click(29).contains("Habilidad usada"));
    }

    @Test
    void cdresetAliasesClearTheirAbility() {
        UUID id = openPanel();
        // A hostile in reach lets charge and feroz fire, so all six cooldowns start.
        hostile(6.5);
        for (int slot = 29; slot <= 34; slot++) {
            click(slot);
        }
        // heal, dash and fury clear health, charge and feroz; speed keeps its cooldown.
        console("mascota admin cdreset Steve heal");
        console("mascota admin cdreset Steve dash");
        console("mascota admin cdreset Steve fury");
        assertEquals(0, cooldown(id, "health"));
        assertEquals(0, cooldown(id, "charge"));
        assertEquals(0, cooldown(id, "feroz"));
        assertNotEquals(0, cooldown(id, "speed"));
    }
}
