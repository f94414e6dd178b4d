/*
 * Drives the plugin's chat commands end to end as the console or the player Steve, checking both
 * the reply text and the pet state the plugin stores. Many tests start from selectWolf, which
 * returns the selected pet's UUID, and later steps rely on that selection. Replies are matched
 * against Spanish text, except in the one test that switches the language to English. Disabling
 * and then starting the plugin again shows what survives in pets.yml and config.yml.
 */
package com.jaldevik.mascotas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginFixture {

    /**
     * Admin commands go through the console because Steve lacks those permissions here, as the
     * permission replies below show.
     */
    private final CommandSender console = Bukkit.getConsoleSender();

    @Test
    void startWritesConfigAndPetsSurviveARestart() throws Exception {
        // Starting the plugin has to leave config.yml on disk.
        assertTrue(new File(folder, "config.yml").isFile());
        UUID id = selectWolf();
        run(console, "mascota admin setlevel Steve 4");
        wolf.teleport(new Location(world, 5.5, 64, 3.5));
        // Forty ticks pass before the stored position is read, so the location reaches pet data
        // through ticking, not through the teleport call itself.
        Bukkit.tick(40);
        assertEquals(5.5, plugin.petData().getDouble(plugin.petDataPath(id, "location.x")));
        // Disabling the plugin has to flush pets.yml, so the file then contains the pet's UUID.
        Bukkit.getPluginManager().disablePlugin(plugin);
        assertTrue(Files.readString(new File(folder, "pets.yml").toPath()).contains(id.toString()));
        // After a fresh start, both the level of 4 and Steve's selection come back from the saved
        // file.
        start();
        assertEquals(4, plugin.petLevel(id));
        assertEquals(id, plugin.selectedPet(steve.getUniqueId()));

        // A pets.yml that cannot be read is left as it is, not overwritten with nothing.
        Bukkit.getPluginManager().disablePlugin(plugin);
        // An unclosed YAML list makes the load fail.
        Files.writeString(new File(folder, "pets.yml").toPath(), "pets: [\n");
        start();
        // A command runs before the next disable so the plugin has had a chance to use its data
        // before that disable saves.
        run(steve, "petselect");
        Bukkit.getPluginManager().disablePlugin(plugin);
        // The broken content has to be byte for byte what was written.
        assertEquals("pets: [\n", Files.readString(new File(folder, "pets.yml").toPath()));
    }

    @Test
    void petSelectNeedsHisOwnWolfInSight() {
        // petselect picks the tamed wolf Steve is looking at and records both the selection and
        // the owner.
        assertTrue(run(steve, "petselect").contains("Mascota seleccionada: Lobo"));
        assertEquals(wolf.getUniqueId(), plugin.selectedPet(steve.getUniqueId()));
        assertEquals(steve.getUniqueId(), plugin.petOwner(wolf.getUniqueId()));

        // A wolf tamed by Alex is placed where Steve's petselect now finds it; the refusal means
        // it is never registered as a pet.
        Wolf other = tamedWolf(Bukkit.addPlayer("Alex", new Location(world, 9, 64, 9)), new Location(world, 0.5, 64, 2.5));
        assertTrue(run(steve, "petselect").contains("Ese lobo no está domesticado por ti."));
        assertFalse(plugin.petExists(other.getUniqueId()));
        // A pitch of -60 tilts Steve's view upward, so no wolf is in sight.
        steve.teleport(new Location(world, 0.5, 64, 0.5, 0, -60));
        assertTrue(run(steve, "petselect").contains("No estás mirando a ningún lobo"));
    }

    @Test
    void petListNumbersPetsWithMarks() {
        // With no pets the listing only points to /petselect.
        assertTrue(run(steve, "petlist").contains("usa /petselect"));
        UUID first = selectWolf();
        Wolf second = tamedWolf(steve, new Location(world, 0.5, 64, 2.5));
        run(steve, "petselect");
        // The first pet is marked dead directly in the data store.
        plugin.petData().set(plugin.petDataPath(first, "dead"), true);
        run(console, "mascota admin setlevel Steve 3");
        assertEquals(second.getUniqueId(), plugin.selectedPet(steve.getUniqueId()));
        // setlevel targets the selected pet, which is the second one, so it alone shows level 3;
        // the dead pet is marked muerta and the selected one seleccionada.
        assertEquals("[Pet] Tus mascotas:\n#1 Lobo · nivel 1 · (muerta)\n#2 Lobo · nivel 3 · (seleccionada)",
                run(steve, "petlist"));
    }

    @Test
    void helpShowsOnlyPermittedLines() {
        // Steve sees only the lines his permissions allow, while the console also sees the admin
        // lines.
        String steveHelp = run(steve, "mascota ayuda");
        assertTrue(steveHelp.contains("/mascota llamar"));
        assertFalse(steveHelp.contains("admin setlevel"));
        assertFalse(steveHelp.contains("recargar"));
        assertTrue(run(console, "mascota ayuda").contains("/mascota admin cdreset"));
        assertEquals("[Pet] Subcomando desconocido. Usa /mascota ayuda.", run(steve, "mascota nada"));
    }

    @Test
    void infoForOwnPetAndForAdminsByPlayerOrUuid() {
        assertTrue(run(steve, "mascota info").contains("No tienes mascota seleccionada"));
        UUID id = selectWolf();
        // A new pet starts at level 1 of 50 with 0 of 100 XP and no points.
        assertTrue(run(steve, "mascota info").contains("Nivel: 1/50 | XP: 0/100 | Puntos: 0"));
        // Admins can address a pet by owner name or by UUID; Steve using the owner form is
        // refused.
        assertTrue(run(console, "mascota info Steve").contains("Lobo (" + id + ")"));
        assertTrue(run(console, "mascota info " + id).contains("Estado: viva | Modo: Alerta"));
        assertTrue(run(steve, "mascota info Steve").contains("No tienes permiso."));
    }

    @Test
    void selectBySlotNameOrUuidOnlyAmongHisPets() {
        UUID first = selectWolf();
        Wolf second = tamedWolf(steve, new Location(world, 0.5, 64, 2.5));
        // Selecting the second wolf makes the rename below apply to it.
        run(steve, "petselect");
        run(steve, "mascota renombrar Rex");
        // A #slot index, a name matched regardless of case ("rex" finds "Rex") and a raw UUID all
        // select a pet.
        run(steve, "mascota seleccionar #1");
        assertEquals(first, plugin.selectedPet(steve.getUniqueId()));
        run(steve, "mascota seleccionar rex");
        assertEquals(second.getUniqueId(), plugin.selectedPet(steve.getUniqueId()));
        run(steve, "mascota seleccionar " + first);
        assertEquals(first, plugin.selectedPet(steve.getUniqueId()));

        Player alex = Bukkit.addPlayer("Alex", new Location(world, 0.5, 64, -3.5, 180, 20));
        tamedWolf(alex, new Location(world, 0.5, 64, -6.5));
        run(alex, "petselect");
        // Alex cannot select Steve's pet by its UUID: only the asker's own pets are searched.
        assertTrue(run(alex, "mascota seleccionar " + first).contains("No tienes ninguna mascota"));
        assertFalse(first.equals(plugin.selectedPet(alex.getUniqueId())));
    }

    @Test
    void renameCleansTheNameAndRenamesTheWolf() {
        UUID id = selectWolf();
        // Colour codes are stripped and runs of spaces collapse to one, and the new name is
        // applied to the wolf entity too.
        assertEquals("[Pet] Tu mascota ahora se llama Rex the Wolf.", run(steve, "mascota renombrar &cRex  the   Wolf"));
        assertEquals("Rex the Wolf", plugin.petNameOf(id));
        assertEquals("Rex the Wolf", wolf.getCustomName());
        // A name made only of colour codes is empty once cleaned, so it is refused.
        assertEquals("[Pet] Nombre no válido.", run(steve, "mascota renombrar &c&l"));
        // An emoji at the cut is dropped whole, so pets.yml can still be saved.
        run(steve, "mascota renombrar Capitan Colmillo Feroz \uD83D\uDC3A");
        // The space left in front of the dropped emoji is trimmed as well.
        assertEquals("Capitan Colmillo Feroz", plugin.petNameOf(id));
    }

    @Test
    void callBringsALoadedOrUnloadedWolf() {
        UUID id = selectWolf();
        // Sitting is kept across the call.
        wolf.setSitting(true);
        steve.teleport(new Location(world, 20.5, 64, 0.5));
        // A loaded wolf is teleported to Steve at once.
        assertTrue(run(steve, "mascota llamar").contains("Tu mascota ha venido hasta ti."));
        assertEquals(20.5, wolf.getLocation().getX());
        assertTrue(wolf.isSitting());

        Bukkit.tick(40);
        // After 500 blocks the wolf's chunk unloads and the entity is no longer valid.
        steve.teleport(new Location(world, 500.5, 64, 0.5));
        assertFalse(wolf.isValid());
        // The call for an unloaded wolf completes later, so the reply is checked only after 20
        // ticks.
        run(steve, "mascota llamar");
        Bukkit.tick(20);
        assertEquals(500.5, wolf.getLocation().getX());
        assertTrue(received(steve, 0).endsWith("Tu mascota ha venido hasta ti."));
        // The ticket is released 20 ticks after the pet is brought, however fast the ticks ran.
        Bukkit.tick(25);
        // x 20.5 lies in chunk 1 (20.5 / 16 rounded down), so chunk (1,0), which held the wolf,
        // has to be unloaded again.
        assertFalse(world.isChunkLoaded(1, 0));

        // Once the pull permission is taken away the call is refused and the pet stays registered.
        steve.setPermission("mascotas.teleport.pull", false);
        assertEquals("[Pet] No tienes permiso.", run(steve, "mascota llamar"));
        assertTrue(plugin.petExists(id));
    }

    @Test
    void reloadListsWarningsAndKeepsSettingsOnABrokenFile() throws Exception {
        File config = new File(folder, "config.yml");
        // Only max-level 0 produces a warning; the reply counts exactly one.
        Files.writeString(config.toPath(), "max-level: 0\ncollector:\n  filter-mode: off\n");
        String reply = run(console, "petadmin reload");
        assertTrue(reply.contains("1 aviso(s):\n- max-level debe ser al menos 1 (ahora 0)."), reply);
        // Broken YAML aborts the reload, leaving max-level at the 0 that was accepted earlier
        // despite its warning.
        Files.writeString(config.toPath(), "max-level: 20\nbase-xp: [\n");
        assertTrue(run(console, "mascota recargar").contains("NO se ha recargado"));
        assertEquals(0, plugin.petMaxLevel());
        assertEquals("[Pet] No tienes permiso.", run(steve, "mascota recargar"));
    }

    @Test
    void adminActionsChangeLevelPointsAndXp() {
        UUID id = selectWolf();
        // Level 99 is capped at the maximum of 50.
        assertTrue(run(console, "mascota admin setlevel Steve 99").contains("-> 50"));
        run(console, "petsetlevel Steve 7");
        assertEquals(7, plugin.petLevel(id));
        // Points can be added by pet UUID as well as by player.
        assertTrue(run(console, "mascota admin addpoints " + id + " 3").endsWith("Total: 3"));
        // Level 7 needs 250 and level 8 needs 275: 600 XP gives two levels and keeps 75.
        run(console, "mascota admin givexp Steve 600");
        assertEquals(9, plugin.petLevel(id));
        assertEquals(75, plugin.petXp(id));
        // The 3 added points plus one point for each of the two level-ups make 5.
        assertEquals(5, plugin.petTalentPoints(id));
        assertTrue(received(steve, 0).contains("Lobo ha subido al nivel 9"));
        assertEquals("[Pet] Cantidad no válida.", run(console, "mascota admin givexp Steve x"));
        assertEquals("[Pet] Nivel no válido.", run(console, "petsetlevel Steve 0"));
        // A missing level argument returns the usage line instead of an error message.
        assertEquals("/petsetlevel <player|selected|uuid> <level>", run(console, "petsetlevel Steve"));
    }

    @Test
    void xpAtTheTopLevelIsNotKept() {
        UUID id = selectWolf();
        // From level 49, 5000 XP reaches the cap of 50, the surplus is dropped and only one talent
        // point is earned.
        run(console, "mascota admin setlevel Steve 49");
        run(console, "mascota admin givexp Steve 5000");
        assertEquals(50, plugin.petLevel(id));
        assertEquals(0, plugin.petXp(id));
        assertEquals(1, plugin.petTalentPoints(id));
    }

    @Test
    void cooldownResetForHisSelectedPet() {
        UUID id = selectWolf();
        // Expiry times in the far future keep both cooldowns active until they are reset.
        plugin.petData().set(plugin.petDataPath(id, "cooldowns.charge"), Long.MAX_VALUE);
        plugin.petData().set(plugin.petDataPath(id, "cooldowns.health"), Long.MAX_VALUE);
        assertEquals("[Pet] No tienes permiso.", run(steve, "petcdreset"));
        run(console, "op Steve");
        // Once Steve is op, the alias dash clears only the charge cooldown.
        run(steve, "petcdreset dash");
        assertFalse(plugin.petData().isSet(plugin.petDataPath(id, "cooldowns.charge")));
        assertTrue(plugin.petData().isSet(plugin.petDataPath(id, "cooldowns.health")));
        // With no argument the whole cooldowns section is removed.
        run(steve, "petcdreset");
        assertNull(plugin.petData().get(plugin.petDataPath(id, "cooldowns")));
        assertTrue(run(steve, "petcdreset nope").contains("Opción no válida"));
    }

    @Test
    void languageSwitchChangesRepliesAndOnlyThatKeyOnDisk() throws Exception {
        File config = new File(folder, "config.yml");
        String before = Files.readString(config.toPath());
        assertEquals("[Pet] Language: English.", run(console, "petadmin language en"));
        // Only the language line of config.yml changes; the rest of the file stays identical.
        assertEquals(before.replace("language: es", "language: en"), Files.readString(config.toPath()));
        assertTrue(run(steve, "mascota info").contains("You do not have a selected pet"));
        // An unsupported language code gives the usage text.
        assertEquals("[Pet] Usage: /petadmin <reload|language es|en>", run(console, "petadmin language fr"));
        // The permission refusal now arrives in English.
        assertEquals("[Pet] You do not have permission.", run(steve, "petadmin language es"));
    }

    @Test
    void tabCompletionFollowsPermissionsAndLanguage() {
        selectWolf();
        // Steve is offered only the subcommands he may use, in this order.
        assertEquals(List.of("ayuda", "info", "seleccionar", "renombrar", "llamar"), Bukkit.tabComplete(steve, "mascota "));
        // Selection offers each pet's slot and name.
        assertEquals(List.of("#1", "Lobo"), Bukkit.tabComplete(steve, "mascota seleccionar "));
        assertEquals(List.of("admin"), Bukkit.tabComplete(console, "mascota ad"));
        // For petadmin the console is offered only reload.
        assertEquals(List.of("reload"), Bukkit.tabComplete(console, "petadmin "));
        assertEquals(List.of("charge"), Bukkit.tabComplete(steve, "petcdreset ch"));
        assertEquals(List.of("selected"), Bukkit.tabComplete(steve, "petsetlevel s"));
    }
}
