/*
 * Runs the pet plugin: onEnable builds the helpers, loads pets.yml and the config, seeds the
 * entity index, registers the command and schedules passiveTick. All pet state lives in one
 * YamlConfiguration, under pets.<uuid>.<key> per pet and players.<uuid>.selected per player, read
 * through getters with defaults. Writers set values and mark the data dirty. passiveTick saves
 * when dirty, saveSoon saves on the next tick, and onDisable saves once more. Listeners turn kills
 * into XP, record deaths, scale pet hits, shift owner damage onto the pet and route panel clicks.
 */
package com.jaldevik.mascotas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Clase principal: guarda los datos de las mascotas en pets.yml, traduce los mensajes, atiende los
 * comandos que MascotaCommand le pasa, corre la tarea pasiva y escucha las muertes y el daño.
 */
public final class TwoCMascotas extends JavaPlugin implements Listener {

    /**
     * Stored talent keys. PetPanel maps its talent slots and icons to this order, and registerPet
     * zeroes each one.
     */
    static final List<String> TALENTS = List.of("health", "regen", "speed", "damage", "pickup");
    /** Modos en el orden del ciclo del panel. */
    static final List<String> BEHAVIORS = List.of(PetBehavior.AGGRESSIVE, "warn", PetBehavior.PASSIVE);

    /**
     * The in-memory pets.yml, handed to helpers through petData and read directly by the getters
     * below.
     */
    private final YamlConfiguration pets = new YamlConfiguration();
    private File petsFile;
    /**
     * Set by markDirty and saveSoon and cleared only after a successful save, so a failed write is
     * tried again on the next passive tick.
     */
    private boolean dirty;
    /**
     * True while a saveSoon task is pending, so several requests in one tick share a single write.
     */
    private boolean saveQueued;

    private PetAntiFarm antiFarm;
    private PetCollectorRules collectorRules;
    private PetEntityIndex entityIndex;
    private PetChunkTickets chunkTickets;
    private PetBackpacks backpacks;
    private PetPanel panel;

    @Override
    public void onEnable() {
        antiFarm = new PetAntiFarm(this);
        collectorRules = new PetCollectorRules(this);
        entityIndex = new PetEntityIndex();
        chunkTickets = new PetChunkTickets(this);
        // PetBackpacks registers its own listener.
        backpacks = new PetBackpacks(this, this::petData, this::petCapacityOf, this::markDirty, this::saveSoon);
        new PetBehavior(this).start();
        panel = new PetPanel(this, backpacks, entityIndex);
        PluginManager manager = Bukkit.getPluginManager();
        // Each of the four listeners is registered with this plugin as owner.
        for (Listener listener : List.of(this, antiFarm, collectorRules, entityIndex)) {
            manager.registerEvents(listener, this);
        }
        petsFile = new File(getDataFolder(), "pets.yml");
        if (petsFile.exists()) {
            try {
                pets.load(petsFile);
            } catch (IOException | InvalidConfigurationException e) {
                getLogger().warning("No se pudo leer pets.yml; no se guardará encima: " + e.getMessage());
                // Saving the empty data would overwrite every pet in the file that could not be read.
                petsFile = null;
            }
        }
        // Writes the default config.yml on first start and loads the anti-farm and collector rules;
        // a config.yml that does not parse leaves no earlier rules, so they are loaded from the defaults.
        if (!PetConfigTools.reload(this).loaded()) reloadAntiFarmAndCollectorRules();
        entityIndex.seed();
        new MascotaCommand(this).register();
        // Clamped to at least 10 ticks; the default of 40 runs the passive task every two seconds.
        // The value is read only here, at enable.
        long interval = Math.max(10, getConfig().getInt("passives.tick-interval-ticks", 40));
        Bukkit.getScheduler().runTaskTimer(this, this::passiveTick, interval, interval);
    }

    @Override
    public void onDisable() {
        // savePets comes last, so the final write includes whatever the earlier shutdown steps
        // leave in the data.
        backpacks.shutdown();
        chunkTickets.releaseAll();
        savePets();
    }

    // =========================================================
    // MENSAJES
    // =========================================================

    boolean isEnglish() {
        // Read from the config on every call, so a language set in memory applies to the very next
        // message.
        return "en".equalsIgnoreCase(getConfig().getString("language", "es"));
    }

    String tr(String es, String en) {
        return isEnglish() ? en : es;
    }

    String text(String es, String en) {
        return tr(es, en);
    }

    String colorize(String msg) {
        // A null message becomes an empty string rather than failing.
        return ChatColor.translateAlternateColorCodes('&', msg == null ? "" : msg);
    }

    void sendPrefixed(CommandSender sender, String msg) {
        sender.sendMessage(colorize("&a[Pet]&7 " + msg));
    }

    void message(Player player, String msg) {
        sendPrefixed(player, msg);
    }

    List<String> reloadAntiFarmAndCollectorRules() {
        // Warnings from both reloads are joined in one list, anti-farm first.
        List<String> warnings = new ArrayList<>(antiFarm.reload());
        warnings.addAll(collectorRules.reload());
        return warnings;
    }

    // =========================================================
    // DATOS (pets.yml)
    // =========================================================

    FileConfiguration petData() {
        return pets;
    }

    String petDataPath(UUID id, String key) {
        // The key "talents.speed" gives "pets.<uuid>.talents.speed".
        return "pets." + id + "." + key;
    }

    void markDirty() {
        dirty = true;
    }

    /** Guarda en el siguiente tick; varias peticiones del mismo tick comparten una escritura. */
    private void saveSoon() {
        dirty = true;
        // A disabled plugin cannot schedule tasks. dirty stays true, and onDisable's savePets
        // writes the data.
        if (saveQueued || !isEnabled()) return;
        saveQueued = true;
        Bukkit.getScheduler().runTask(this, () -> {
            saveQueued = false;
            savePets();
        });
    }

    private void savePets() {
        // A null file means pets.yml could not be read at start, so saving is skipped and the
        // unread pets are not overwritten.
        if (petsFile == null) return;
        try {
            pets.save(petsFile);
            dirty = false;
        } catch (IOException e) {
            getLogger().warning("No se pudo guardar pets.yml: " + e.getMessage());
        }
    }

    boolean petExists(UUID id) {
        // A null id and an id without a section both give false, so callers can pass a missing
        // selection straight in.
        return id != null && pets.isConfigurationSection("pets." + id);
    }

    boolean isRegisteredPet(UUID id) {
        return petExists(id);
    }

    UUID petOwner(UUID id) {
        return MascotaCommand.parseUuid(pets.getString(petDataPath(id, "owner")));
    }

    String petNameOf(UUID id) {
        String name = pets.getString(petDataPath(id, "name"));
        // A missing or empty name falls back to the localized word for wolf.
        return name == null || name.isEmpty() ? tr("Lobo", "Wolf") : name;
    }

    int petLevel(UUID id) {
        return pets.getInt(petDataPath(id, "level"), 1);
    }

    int petXp(UUID id) {
        return pets.getInt(petDataPath(id, "xp"), 0);
    }

    int petTalentPoints(UUID id) {
        return pets.getInt(petDataPath(id, "points"), 0);
    }

    int petStat(UUID id, String talent) {
        return pets.getInt(petDataPath(id, "talents." + talent), 0);
    }

    boolean petPickupEnabled(UUID id) {
        return pets.getBoolean(petDataPath(id, "pickup"), true);
    }

    boolean petDead(UUID id) {
        return pets.getBoolean(petDataPath(id, "dead"), false);
    }

    String petBehavior(UUID id) {
        String stored = pets.getString(petDataPath(id, "behavior"));
        // Matching ignores case and returns the lower-case form, so a stored "Warn" reads as
        // "warn". Anything else falls back to the config default, then to "warn".
        if (stored != null && BEHAVIORS.contains(stored.toLowerCase(Locale.ROOT))) {
            return stored.toLowerCase(Locale.ROOT);
        }
        String fallback = getConfig().getString("defaults.behavior", "warn");
        // An invalid default was already reported by PetConfigTools.validate.
        return fallback != null && BEHAVIORS.contains(fallback.toLowerCase(Locale.ROOT))
                ? fallback.toLowerCase(Locale.ROOT) : "warn";
    }

    String petBehaviorLabel(UUID id) {
        return switch (petBehavior(id)) {
            case PetBehavior.AGGRESSIVE -> tr("Agresiva", "Aggressive");
            case PetBehavior.PASSIVE -> tr("Pasiva", "Passive");
            default -> tr("Alerta", "Warn");
        };
    }

    int petMaxLevel() {
        return getConfig().getInt("max-level", 50);
    }

    int petXpNeeded(int level) {
        // With defaults, level n needs 100 + 25 × (n − 1) XP: 100 at level 1 and 200 at level 5.
        return getConfig().getInt("base-xp", 100) + getConfig().getInt("xp-increment", 25) * (level - 1);
    }

    int petCapacityOf(UUID id) {
        // Base slots plus the pickup talent, capped by the maximum. With defaults, pickup 3 gives
        // 8 slots and pickup 40 gives 36.
        return Math.min(getConfig().getInt("talents.max-storage-slots", 36),
                getConfig().getInt("talents.base-storage-slots", 5) + petStat(id, "pickup"));
    }

    String antiFarmDailySummary(UUID id) {
        return antiFarm.dailySummary(id);
    }

    /** Mascotas del jugador, en el orden de pets.yml. */
    List<UUID> ownedPets(UUID playerId) {
        List<UUID> owned = new ArrayList<>();
        ConfigurationSection section = pets.getConfigurationSection("pets");
        if (section == null) return owned;
        // Each call scans every pet in the data and reads its owner.
        for (String key : section.getKeys(false)) {
            // A key that is not a UUID is not a pet.
            UUID id = MascotaCommand.parseUuid(key);
            if (id != null && playerId.equals(petOwner(id))) owned.add(id);
        }
        return owned;
    }

    UUID selectedPet(UUID playerId) {
        return MascotaCommand.parseUuid(pets.getString("players." + playerId + ".selected"));
    }

    /** La selección si la mascota existe; si no, selecciona la primera mascota propia. */
    UUID selectedOrAutoSelect(Player player) {
        UUID selected = selectedPet(player.getUniqueId());
        if (petExists(selected)) return selected;
        List<UUID> owned = ownedPets(player.getUniqueId());
        if (owned.isEmpty()) return null;
        // Selecting here stores the choice and marks the data dirty, so later calls find it
        // directly.
        selectPet(player, owned.get(0));
        return owned.get(0);
    }

    // =========================================================
    // CAMBIOS
    // =========================================================

    void selectPet(Player player, UUID id) {
        pets.set("players." + player.getUniqueId() + ".selected", id.toString());
        markDirty();
    }

    void renamePet(UUID id, String name) {
        pets.set(petDataPath(id, "name"), name);
        Wolf wolf = entityIndex.find(id);
        // Only a wolf found in the index gets its name tag changed now.
        if (wolf != null) wolf.setCustomName(name);
        markDirty();
    }

    void adoptTagName(UUID id, Wolf wolf) {
        String name = MascotaCommand.cleanName(wolf.getCustomName());
        // An empty cleaned name leaves any stored name as it is.
        if (name.isEmpty()) return;
        pets.set(petDataPath(id, "name"), name);
        markDirty();
    }

    /** Registra un lobo nuevo con los valores iniciales. */
    private void registerPet(Wolf wolf, Player owner) {
        UUID id = wolf.getUniqueId();
        pets.set(petDataPath(id, "owner"), owner.getUniqueId().toString());
        String name = MascotaCommand.cleanName(wolf.getCustomName());
        if (!name.isEmpty()) pets.set(petDataPath(id, "name"), name);
        pets.set(petDataPath(id, "level"), 1);
        pets.set(petDataPath(id, "xp"), 0);
        pets.set(petDataPath(id, "points"), 0);
        for (String talent : TALENTS) pets.set(petDataPath(id, "talents." + talent), 0);
        pets.set(petDataPath(id, "pickup"), true);
        // No behavior is stored yet for a new pet, so petBehavior resolves the config default,
        // which is then written down.
        pets.set(petDataPath(id, "behavior"), petBehavior(id));
        pets.set(petDataPath(id, "dead"), false);
        storeLocation(id, wolf.getLocation());
        PetAppearance.save(pets, petDataPath(id, "appearance"), wolf);
        markDirty();
    }

    void storeLocation(UUID id, Location location) {
        if (location.getWorld() == null) return;
        // When stored is non-null it has a world, because storedLocation returns null otherwise.
        // Only an exact match in the same world skips the write.
        Location stored = storedLocation(id);
        // The passive task stores every loaded pet's location; an idle pet must not rewrite pets.yml.
        if (stored != null && stored.getWorld().equals(location.getWorld()) && stored.distanceSquared(location) == 0) return;
        pets.set(petDataPath(id, "location.world"), location.getWorld().getName());
        pets.set(petDataPath(id, "location.x"), location.getX());
        pets.set(petDataPath(id, "location.y"), location.getY());
        pets.set(petDataPath(id, "location.z"), location.getZ());
        markDirty();
    }

    private Location storedLocation(UUID id) {
        // Returns null when the stored world name does not match a loaded world.
        World world = Bukkit.getWorld(pets.getString(petDataPath(id, "location.world"), ""));
        return world == null ? null : new Location(world, pets.getDouble(petDataPath(id, "location.x")),
                pets.getDouble(petDataPath(id, "location.y")), pets.getDouble(petDataPath(id, "location.z")));
    }

    /** Suma XP subiendo de nivel mientras alcance; cada nivel da un punto de talento. */
    private void addXp(UUID id, int amount) {
        int level = petLevel(id);
        int max = petMaxLevel();
        int xp = petXp(id) + amount;
        int gained = 0;
        // With defaults, level 1 with xp 90 plus 160 gives 250. 100 is spent for level 2 and 125
        // for level 3, and the remaining 25 is below 150, so two levels and two points are gained.
        while (level < max && xp >= petXpNeeded(level)) {
            xp -= petXpNeeded(level);
            level++;
            gained++;
        }
        // At the top level there is nothing to fill, so no XP is kept.
        if (level >= max) xp = 0;
        pets.set(petDataPath(id, "level"), level);
        pets.set(petDataPath(id, "xp"), xp);
        markDirty();
        if (gained == 0) return;
        // Points are written only on a level-up, and the owner is told only if online.
        pets.set(petDataPath(id, "points"), petTalentPoints(id) + gained);
        UUID owner = petOwner(id);
        Player player = owner == null ? null : Bukkit.getPlayer(owner);
        if (player != null) {
            message(player, tr("&f" + petNameOf(id) + " &aha subido al nivel &b" + level + "&a. Puntos de talento: &e",
                    "&f" + petNameOf(id) + " &areached level &b" + level + "&a. Talent points: &e") + petTalentPoints(id));
        }
    }

    void adminGiveXp(UUID id, int amount) {
        addXp(id, amount);
    }

    int adminSetLevel(UUID id, int level) {
        // Capped at the maximum level with XP reset to 0; talent points are left as they are.
        int applied = Math.min(level, petMaxLevel());
        pets.set(petDataPath(id, "level"), applied);
        pets.set(petDataPath(id, "xp"), 0);
        markDirty();
        return applied;
    }

    int adminAddPoints(UUID id, int amount) {
        int total = petTalentPoints(id) + amount;
        pets.set(petDataPath(id, "points"), total);
        markDirty();
        return total;
    }

    void adminResetCooldowns(UUID id, String option) {
        // Maps English aliases to stored ability keys; other names pass through in lower case.
        String ability = switch (option.toLowerCase(Locale.ROOT)) {
            case "heal" -> "health";
            case "dash" -> "charge";
            case "fury" -> "feroz";
            default -> option.toLowerCase(Locale.ROOT);
        };
        // Setting null removes the key. "all" removes the whole cooldowns section, after which
        // every ability reads ready.
        pets.set(petDataPath(id, "all".equals(ability) ? "cooldowns" : "cooldowns." + ability), null);
        markDirty();
    }

    /** Trae la mascota; si su chunk no está cargado, lo retiene con un ticket mientras tanto. */
    void callPet(Player player, UUID id) {
        Wolf wolf = entityIndex.find(id);
        if (wolf != null) {
            bring(player, id, wolf);
            return;
        }
        Location stored = storedLocation(id);
        if (stored == null) {
            sendPrefixed(player, tr("&cNo se ha podido encontrar a tu mascota.", "&cYour pet could not be found."));
            return;
        }
        // A loaded chunk has its entities a tick later; a chunk still loading needs longer.
        boolean loaded = chunkTickets.hold(stored, 100);
        // The lookup is retried one tick later when hold reports the chunk loaded, otherwise 20
        // ticks later. Either way, the ticket is released 20 ticks after that.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Wolf found = entityIndex.find(id);
            if (found != null) {
                bring(player, id, found);
            } else {
                sendPrefixed(player, tr("&cNo se ha podido encontrar a tu mascota.", "&cYour pet could not be found."));
            }
            chunkTickets.releaseLater(stored, 20);
        }, loaded ? 1L : 20L);
    }

    private void bring(Player player, UUID id, Wolf wolf) {
        // Sitting is read before the teleport and restored afterwards through sitAfterTeleport.
        boolean sitting = wolf.isSitting();
        wolf.teleport(player.getLocation());
        if (sitting) PetBehavior.sitAfterTeleport(id, wolf);
        storeLocation(id, wolf.getLocation());
        sendPrefixed(player, tr("&aTu mascota ha venido hasta ti.", "&aYour pet came to you."));
    }

    // =========================================================
    // COMANDOS (los que MascotaCommand no resuelve)
    // =========================================================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("petadmin")) return petAdmin(sender, args);
        if (name.equals("petsetlevel")) {
            if (args.length < 2) return false;
            // Rewrites /petsetlevel <a> <b> as /mascota admin setlevel <a> <b>, so the mascota
            // command does the checks. It runs before the player check, so the console can use it
            // too.
            String[] admin = {"admin", "setlevel", args[0], args[1]};
            return getCommand("mascota").execute(sender, "mascota", admin);
        }
        if (!(sender instanceof Player player)) {
            sendPrefixed(sender, tr("&cSolo jugadores.", "&cPlayers only."));
            return true;
        }
        if (name.equals("petcdreset")) {
            // Either the reset permission or the admin permission is enough; mascotas.use is not
            // checked for this command.
            if (!player.hasPermission("mascotas.cooldown.reset") && !player.hasPermission("mascotas.admin")) {
                sendPrefixed(player, tr("&cNo tienes permiso.", "&cYou do not have permission."));
                return true;
            }
            UUID id = selectedOrAutoSelect(player);
            if (id == null) {
                sendPrefixed(player, tr("&cNo tienes mascota seleccionada.", "&cYou do not have a selected pet."));
                return true;
            }
            // With no argument, all cooldowns are reset.
            String option = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "all";
            adminResetCooldowns(id, option);
            sendPrefixed(player, tr("&aEnfriamientos reiniciados (&f", "&aCooldowns reset (&f") + option
                    + tr("&a) para &f", "&a) for &f") + petNameOf(id) + "&a.");
            return true;
        }
        if (!player.hasPermission("mascotas.use")) {
            sendPrefixed(player, tr("&cNo tienes permiso.", "&cYou do not have permission."));
            return true;
        }
        switch (name) {
            case "petselect" -> petSelect(player);
            case "petlist" -> petList(player);
            // Any other command routed here opens the panel for the selected pet, selecting the
            // first owned pet if needed.
            default -> {
                UUID id = selectedOrAutoSelect(player);
                if (id == null) {
                    sendPrefixed(player, tr("&eNo tienes mascota. Acércate a tu lobo domesticado y usa &a/petselect&e.",
                            "&eYou have no pet. Get close to your tamed wolf and use &a/petselect&e."));
                } else {
                    panel.open(player, id);
                }
            }
        }
        return true;
    }

    private boolean petAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mascotas.admin")) {
            sendPrefixed(sender, tr("&cNo tienes permiso.", "&cYou do not have permission."));
            return true;
        }
        if (args.length != 2 || !args[0].equalsIgnoreCase("language")
                || !List.of("es", "en").contains(args[1].toLowerCase(Locale.ROOT))) {
            sendPrefixed(sender, tr("&eUso: /petadmin <reload|language es|en>", "&eUsage: /petadmin <reload|language es|en>"));
            return true;
        }
        String language = args[1].toLowerCase(Locale.ROOT);
        // Set in memory before the reply, so tr already answers in the new language. saveLanguage
        // only decides whether the choice persists in config.yml.
        getConfig().set("language", language);
        boolean saved = PetConfigTools.saveLanguage(this, language);
        sendPrefixed(sender, tr("&aIdioma: español.", "&aLanguage: English.")
                + (saved ? "" : tr(" &c(no se ha guardado en config.yml)", " &c(not saved to config.yml)")));
        return true;
    }

    private void petSelect(Player player) {
        Wolf wolf = PetCompat.targetWolf(player, 6);
        if (wolf == null) {
            sendPrefixed(player, tr("&cNo estás mirando a ningún lobo cercano.", "&cYou are not looking at a nearby wolf."));
            return;
        }
        if (!player.getUniqueId().equals(PetCompat.ownerId(wolf))) {
            sendPrefixed(player, tr("&cEse lobo no está domesticado por ti.", "&cThat wolf is not tamed by you."));
            return;
        }
        UUID id = wolf.getUniqueId();
        // A wolf gets fresh data only the first time it is selected; later selections keep its
        // data.
        if (!petExists(id)) registerPet(wolf, player);
        selectPet(player, id);
        sendPrefixed(player, tr("&aMascota seleccionada: &f", "&aSelected pet: &f") + petNameOf(id));
    }

    private void petList(Player player) {
        List<UUID> owned = ownedPets(player.getUniqueId());
        if (owned.isEmpty()) {
            sendPrefixed(player, tr("&eNo tienes mascotas. Domestica un lobo, míralo y usa &a/petselect&e.",
                    "&eYou have no pets. Tame a wolf, look at it and use &a/petselect&e."));
            return;
        }
        UUID selected = selectedPet(player.getUniqueId());
        sendPrefixed(player, tr("&aTus mascotas:", "&aYour pets:"));
        for (int i = 0; i < owned.size(); i++) {
            UUID id = owned.get(i);
            // Listed from #1 in pets.yml order, with dead and selected markers.
            player.sendMessage(colorize("&e#" + (i + 1) + " &f" + petNameOf(id) + " &7· " + tr("nivel ", "level ")
                    + petLevel(id) + (petDead(id) ? tr(" &7· &c(muerta)", " &7· &c(dead)") : "")
                    + (id.equals(selected) ? tr(" &7· &a(seleccionada)", " &7· &a(selected)") : "")));
        }
    }

    // =========================================================
    // TAREA PASIVA
    // =========================================================

    private void passiveTick() {
        // Index maintenance runs before the loaded wolves are read.
        entityIndex.maintenance();
        double treasureChance = getConfig().getDouble("passives.treasure-chance", 0.07);
        for (Wolf wolf : entityIndex.loadedWolves()) {
            UUID id = wolf.getUniqueId();
            if (!isRegisteredPet(id) || petDead(id)) continue;
            storeLocation(id, wolf.getLocation());
            applyTalents(id, wolf);
            // The random roll (default 0.07) comes first, so takeTreasureSlot is only asked after
            // a successful roll.
            if (ThreadLocalRandom.current().nextDouble() < treasureChance && antiFarm.takeTreasureSlot(id)) {
                ItemStack left = backpacks.store(id, antiFarm.rollTreasure());
                // Treasure that does not fit in the backpack drops at the wolf.
                if (left != null) wolf.getWorld().dropItem(wolf.getLocation(), left);
            }
            collect(id, wolf);
        }
        // At most one save per run, covering all changes since the last save.
        if (dirty) savePets();
    }

    private void applyTalents(UUID id, Wolf wolf) {
        AttributeInstance maxHealth = wolf.getAttribute(Attribute.MAX_HEALTH);
        // Base 40 plus 4 per health level, so level 5 gives 60. It is set on every run, so talent
        // changes apply within one interval.
        if (maxHealth != null) maxHealth.setBaseValue(40 + 4 * petStat(id, "health"));
        AttributeInstance speed = wolf.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed != null) {
            // Every speed-amp-per-levels talent levels add 10 % to the base speed.
            int steps = petStat(id, "speed") / Math.max(1, getConfig().getInt("talents.speed-amp-per-levels", 2));
            double factor = inNether(wolf) ? getConfig().getDouble("nether.speed-factor", 1.0) : 1.0;
            // With defaults, speed 5 gives 5 / 2 = 2 steps, so 0.3 × 1.2 = 0.36, multiplied by the
            // Nether factor in the Nether.
            speed.setBaseValue(0.3 * (1 + 0.1 * steps) * factor);
        }
        double max = maxHealth == null ? wolf.getHealth() : maxHealth.getValue();
        // Each run heals 0.5 per regen level, capped at max health; regen 4 heals 2 every
        // interval.
        wolf.setHealth(Math.min(max, wolf.getHealth() + 0.5 * petStat(id, "regen")));
    }

    /** Recolector: los ítems cercanos que las reglas permiten van a la mochila. */
    private void collect(UUID id, Wolf wolf) {
        int pickup = petStat(id, "pickup");
        // A disabled collector or a zero pickup talent means no collecting.
        if (!petPickupEnabled(id) || pickup < 1) return;
        // The search box grows with the talent up to 8 blocks: pickup 3 searches 3 and pickup 12
        // searches 8.
        double radius = Math.min(8, pickup);
        for (Entity entity : wolf.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Item item) || !collectorRules.canCollect(id, wolf, item)) continue;
            ItemStack left = backpacks.store(id, item.getItemStack());
            // A fully stored stack removes the item entity; a partial store leaves the rest on the
            // ground.
            if (left == null) {
                item.remove();
            } else {
                item.setItemStack(left);
            }
        }
    }

    private static boolean inNether(Entity entity) {
        return entity.getWorld().getEnvironment() == World.Environment.NETHER;
    }

    // =========================================================
    // OYENTES
    // =========================================================

    /** XP por cada muerte causada por una mascota, salvo granjas. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onKill(EntityDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Only deaths whose last damage came directly from a registered pet count, and farmed
        // victims give nothing.
        if (!(victim.getLastDamageCause() instanceof EntityDamageByEntityEvent hit)
                || !(hit.getDamager() instanceof Wolf wolf) || !isRegisteredPet(wolf.getUniqueId())
                || antiFarm.isFarmed(victim)) {
            return;
        }
        AttributeInstance maxHealth = victim.getAttribute(Attribute.MAX_HEALTH);
        // Base XP is the victim's max health rounded, at least 1. A 20-health mob gives 20 before
        // the anti-farm limit.
        int raw = (int) Math.max(1, Math.round(maxHealth == null ? 1 : maxHealth.getValue()));
        int xp = antiFarm.limitXp(wolf.getUniqueId(), raw);
        if (xp > 0) addXp(wolf.getUniqueId(), xp);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPetDeath(EntityDeathEvent event) {
        // Runs alongside onKill on the same event. The pet is marked dead, but all its data stays
        // for a revive.
        if (!(event.getEntity() instanceof Wolf wolf) || !isRegisteredPet(wolf.getUniqueId())) return;
        UUID id = wolf.getUniqueId();
        pets.set(petDataPath(id, "dead"), true);
        storeLocation(id, wolf.getLocation());
        PetAppearance.save(pets, petDataPath(id, "appearance"), wolf);
        backpacks.closeAndSync(id);
        // Saves on the next tick rather than waiting for the passive task.
        saveSoon();
        UUID owner = petOwner(id);
        Player player = owner == null ? null : Bukkit.getPlayer(owner);
        if (player != null) {
            message(player, tr("&c" + petNameOf(id) + " ha muerto. Revívela desde &e/mascota&c.",
                    "&c" + petNameOf(id) + " has died. Revive it from &e/mascota&c."));
        }
    }

    /** El talento de daño y el factor del Nether suben el golpe de una mascota. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPetHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Wolf wolf) || !isRegisteredPet(wolf.getUniqueId())) return;
        // The damage talent is added flat before the Nether factor multiplies: 4 base, talent 2
        // and factor 1.5 give 9.
        double damage = event.getDamage() + petStat(wolf.getUniqueId(), "damage");
        if (inNether(wolf)) damage *= getConfig().getDouble("nether.damage-factor", 1.0);
        event.setDamage(damage);
    }

    /** Vínculo vital: la mascota seleccionada, viva y cerca, recibe parte del daño del dueño. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOwnerDamaged(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        UUID id = selectedPet(player.getUniqueId());
        // Only the selected pet shares damage, and only while alive, loaded and in the owner's
        // world.
        if (!petExists(id) || petDead(id)) return;
        Wolf wolf = entityIndex.find(id);
        if (wolf == null || !wolf.getWorld().equals(player.getWorld())) return;
        // A hit that the owner blocks in full with a shield still comes with its whole damage, but
        // hurts no one, so the pet takes no share of it.
        if (event.getFinalDamage() <= 0) return;
        // The share comes from the raw damage: 8 with the default 0.25 moves 2 to the wolf and
        // leaves 6 for the owner.
        double share = event.getDamage() * getConfig().getDouble("passives.vitallink-percent", 0.25);
        if (share <= 0) return;
        event.setDamage(event.getDamage() - share);
        wolf.damage(share);
    }

    /** Los clics del panel se cancelan y actúan por hueco; los huecos bloqueados de la mochila no se mueven. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof PetPanel.Holder holder) {
            // Every click while the panel is open is cancelled, even in the player's own
            // inventory. Only top-inventory clicks act, where the raw slot equals the panel slot.
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player && event.getClickedInventory() == event.getInventory()) {
                panel.click(player, holder, event.getRawSlot());
            }
        } else if (backpacks.isPlaceholder(event.getCurrentItem())) {
            event.setCancelled(true);
        }
    }

    /** Pasa los datos de una mascota a otro UUID, con las selecciones que la apuntaban. */
    void movePet(UUID from, UUID to) {
        ConfigurationSection old = pets.getConfigurationSection("pets." + from);
        if (old == null) return;
        // getKeys(true) walks nested keys, but only leaf values are copied, so the sections are
        // rebuilt under the new id.
        for (String key : old.getKeys(true)) {
            if (!old.isConfigurationSection(key)) pets.set(petDataPath(to, key), old.get(key));
        }
        // The old entry is removed once copied, and any player's selection of it moves to the new
        // id.
        pets.set("pets." + from, null);
        ConfigurationSection players = pets.getConfigurationSection("players");
        if (players != null) {
            for (String player : players.getKeys(false)) {
                if (from.toString().equals(players.getString(player + ".selected"))) {
                    players.set(player + ".selected", to.toString());
                }
            }
        }
        markDirty();
    }
}
