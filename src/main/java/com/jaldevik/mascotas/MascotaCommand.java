/*
 * Routes the mascota, petadmin and petcdreset commands registered in register. It handles the
 * mascota subcommands here and forwards everything else to plugin.onCommand. Every subcommand
 * follows one pattern: check the sender type and permission, resolve a pet UUID, then call one
 * plugin query or mutation and report the result. Admin actions share resolveTarget, which turns a
 * keyword, a UUID or an online player name into a pet UUID. Messages are built in both languages
 * through tr, and tab completion filters each command's candidate list by the word being typed.
 */
package com.jaldevik.mascotas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/*
 * /mascota command with its subcommands (ayuda, info, seleccionar, renombrar,
 * llamar, recargar, admin), plus reload handling for /petadmin, option
 * validation for /petcdreset and tab completion for these commands and
 * /petsetlevel. Anything not handled here is passed on to the plugin.
 */
final class MascotaCommand implements TabExecutor {

    /**
     * Upper bound, in characters, that cleanName cuts a new pet name to after it strips colors and
     * collapses spaces.
     */
    private static final int MAX_NAME_LENGTH = 24;

    /**
     * Order matters here. Help text and tab completion show only subList(0, 7), the entries from
     * "all" through "feroz", while validation accepts the whole list. The last three are therefore
     * accepted but never suggested.
     */
    private static final List<String> COOLDOWN_OPTIONS =
            List.of("all", "health", "speed", "damage", "regen", "charge", "feroz", "heal", "dash", "fury");

    /**
     * Owning plugin. Every pet lookup, mutation, message prefix and translation goes through it,
     * so this class keeps no pet state of its own.
     */
    private final TwoCMascotas plugin;

    MascotaCommand(TwoCMascotas plugin) { this.plugin = plugin; }

    /**
     * A command missing from the plugin description makes getCommand return null, and that command
     * is skipped without any error.
     */
    void register() {
        for (String name : List.of("mascota", "petadmin", "petcdreset")) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) {
                command.setExecutor(this);
                command.setTabCompleter(this);
            }
        }
        // tab completion only; the legacy handler still owns the behavior
        PluginCommand setLevel = plugin.getCommand("petsetlevel");
        if (setLevel != null) setLevel.setTabCompleter(this);
    }

    // =========================================================
    // DISPATCH
    // =========================================================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switches on the registered command name, not the typed label, so every alias of a
        // command lands in the same branch.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "mascota" -> { return mascota(sender, command, label, args); }
            case "petadmin" -> {
                // Only the reload word is handled here; any other petadmin arguments go unchanged
                // to the plugin.
                if (args.length > 0 && isReload(args[0])) { reload(sender); return true; }
                return plugin.onCommand(sender, command, label, args);
            }
            case "petcdreset" -> {
                // With no arguments the plugin gets the call as it is. An unknown option is
                // rejected here, so the plugin only sees options from COOLDOWN_OPTIONS, though in
                // the letter case the sender typed.
                if (args.length > 0 && !COOLDOWN_OPTIONS.contains(args[0].toLowerCase(Locale.ROOT))) {
                    send(sender, tr("&cOpción no válida. Usa: &f",
                            "&cInvalid option. Use: &f") + String.join("|", COOLDOWN_OPTIONS));
                    return true;
                }
                return plugin.onCommand(sender, command, label, args);
            }
            default -> { return plugin.onCommand(sender, command, label, args); }
        }
    }

    /**
     * Returns true for every handled subcommand, so Bukkit never prints the usage line; errors are
     * reported through send instead.
     */
    private boolean mascota(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // A bare /mascota from a player goes to the plugin handler, which the help text
            // describes as opening the pet panel. The console gets help instead.
            if (sender instanceof Player) {
                return plugin.onCommand(sender, command, label, args);
            }
            help(sender, label);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Drops the subcommand word so each handler sees its own arguments starting at index 0.
        // For a single argument, rest is an empty array.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (sub) {
            // Spanish and English aliases are both accepted whatever the language setting; only
            // tab completion picks one of them by language.
            case "ayuda", "help", "?" -> help(sender, label);
            case "info" -> info(sender, rest);
            case "seleccionar", "select", "sel" -> select(sender, rest);
            case "renombrar", "rename" -> rename(sender, rest);
            case "llamar", "call" -> call(sender);
            case "recargar", "reload" -> reload(sender);
            case "admin" -> admin(sender, label, rest);
            // Points to help using the label the sender actually typed, so an alias gets a
            // matching hint.
            default -> send(sender, tr("&cSubcomando desconocido. Usa &e/", "&cUnknown subcommand. Use &e/") + label + tr(" ayuda", " help") + "&c.");
        }
        return true;
    }

    // =========================================================
    // /mascota ayuda
    // =========================================================

    private void help(CommandSender sender, String label) {
        // Each entry appears only when the sender holds the matching permission, mirroring the
        // checks the subcommands make.
        String base = "&e/" + label;
        send(sender, tr("&aComandos de mascotas:", "&aPet commands:"));
        line(sender, base + " &7- " + tr("abre el panel de tu mascota.", "opens your pet panel."));
        line(sender, base + tr(" info", " info") + " &7- " + tr("nivel, XP, puntos y talentos.", "level, XP, points and talents."));
        if (sender.hasPermission("mascotas.select"))
            line(sender, base + tr(" seleccionar [nombre|#]", " select [name|#]") + " &7- " + tr("elige una de tus mascotas (ver /petlist).", "choose one of your pets (see /petlist)."));
        if (sender.hasPermission("mascotas.rename"))
            line(sender, base + tr(" renombrar <nombre>", " rename <name>") + " &7- " + tr("cambia el nombre de tu mascota.", "renames your pet."));
        if (sender.hasPermission("mascotas.teleport.pull"))
            line(sender, base + tr(" llamar", " call") + " &7- " + tr("trae tu mascota hasta ti.", "brings your pet to you."));
        if (canReload(sender))
            line(sender, base + tr(" recargar", " reload") + " &7- " + tr("recarga y valida config.yml.", "reloads and validates config.yml."));
        if (isAnyAdmin(sender)) {
            line(sender, base + " admin setlevel <" + tr("jugador", "player") + "|selected|uuid> <" + tr("nivel", "level") + ">");
            line(sender, base + " admin addpoints <" + tr("jugador", "player") + "|selected|uuid> <" + tr("cantidad", "amount") + ">");
            line(sender, base + " admin givexp <" + tr("jugador", "player") + "|selected|uuid> <" + tr("cantidad", "amount") + ">");
            // Lists only the first seven cooldown options, as tab completion does.
            line(sender, base + " admin cdreset <" + tr("jugador", "player") + "|selected|uuid> [" + String.join("|", COOLDOWN_OPTIONS.subList(0, 7)) + "]");
        }
    }

    // =========================================================
    // /mascota info
    // =========================================================

    private void info(CommandSender sender, String[] args) {
        UUID pet;
        if (args.length > 0) {
            // Looking up another pet needs mascotas.admin. isAdmin with that node amounts to a
            // single permission check and already sends the refusal.
            if (!isAdmin(sender, "mascotas.admin")) return;
            pet = resolveTarget(sender, args[0]);
            if (pet == null) return;
        } else {
            if (!(sender instanceof Player player)) {
                send(sender, tr("&eUso: /mascota info <jugador|uuid>", "&eUsage: /mascota info <player|uuid>"));
                return;
            }
            if (!permission(sender, "mascotas.use")) return;
            // A player without arguments sees their own selected pet and needs mascotas.use. A
            // stale UUID whose pet no longer exists is treated the same as no selection.
            pet = plugin.selectedOrAutoSelect(player);
            if (pet == null || !plugin.petExists(pet)) {
                send(sender, tr("&eNo tienes mascota seleccionada. Acércate a tu lobo y usa &a/petselect&e.",
                        "&eYou do not have a selected pet. Get close to your wolf and use &a/petselect&e."));
                return;
            }
        }

        int level = plugin.petLevel(pet);
        // At or past the maximum level the XP column reads MAX. Below it, the column shows current
        // XP over the amount needed for this level; for example, level 10 with 120 XP and 300
        // needed prints 120/300.
        String xp = level >= plugin.petMaxLevel() ? tr("&6MÁX", "&6MAX") : "&b" + plugin.petXp(pet) + "&7/&b" + plugin.petXpNeeded(level);
        send(sender, "&f" + plugin.petNameOf(pet) + " &8(" + pet + ")");
        line(sender, "&7" + tr("Nivel", "Level") + ": &a" + level + "&7/" + plugin.petMaxLevel()
                + " &7| XP: " + xp + " &7| " + tr("Puntos", "Points") + ": &e" + plugin.petTalentPoints(pet));
        line(sender, "&7" + tr("Vida", "Health") + " &f" + plugin.petStat(pet, "health") + " &7| "
                + tr("Regeneración", "Regeneration") + " &f" + plugin.petStat(pet, "regen") + " &7| "
                + tr("Velocidad", "Speed") + " &f" + plugin.petStat(pet, "speed") + " &7| "
                + tr("Daño", "Damage") + " &f" + plugin.petStat(pet, "damage"));
        line(sender, "&7" + tr("Recolector", "Collector") + " &f" + plugin.petStat(pet, "pickup") + " "
                + (plugin.petPickupEnabled(pet) ? tr("&a(activo)", "&a(enabled)") : tr("&c(apagado)", "&c(disabled)"))
                + " &7| " + tr("Mochila", "Backpack") + " &f" + plugin.petCapacityOf(pet) + " slots");
        line(sender, "&7" + tr("Estado", "Status") + ": " + (plugin.petDead(pet)
                ? tr("&cmuerta (revívela desde /mascota)", "&cdead (revive it from /mascota)")
                : tr("&aviva", "&aalive"))
                + " &7| " + tr("Modo", "Mode") + ": &f" + plugin.petBehaviorLabel(pet));
        // A null summary means there is nothing to report for today, and the line is left out.
        String daily = plugin.antiFarmDailySummary(pet);
        if (daily != null) line(sender, "&7" + tr("Hoy", "Today") + ": &f" + daily);
    }

    // =========================================================
    // /mascota seleccionar
    // =========================================================

    private void select(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { send(sender, tr("&cSolo jugadores.", "&cPlayers only.")); return; }
        if (args.length == 0) {
            // With no arguments the work goes to the plugin's petselect handler, and
            // mascotas.select is not checked here.
            PluginCommand petselect = plugin.getCommand("petselect");
            if (petselect != null) plugin.onCommand(sender, petselect, "petselect", new String[0]);
            return;
        }
        if (!permission(sender, "mascotas.select")) return;

        // Joining the arguments keeps multi-word names intact, so /mascota sel Big Rex searches
        // for "Big Rex".
        String query = String.join(" ", args).trim();
        List<UUID> owned = plugin.ownedPets(player.getUniqueId());
        UUID target = null;
        // Lookup order is slot number, then UUID, then plain name. A leading # is removed first,
        // so "#2" and "2" both pick the second pet in ownedPets order.
        if (query.startsWith("#")) query = query.substring(1);
        int slot = parseInt(query, -1);
        // Slots are 1-based. Zero, negatives, numbers above the pet count and non-numbers
        // (parseInt gives -1) fall through to the UUID and name checks.
        if (slot >= 1 && slot <= owned.size()) target = owned.get(slot - 1);
        if (target == null) {
            UUID byUuid = parseUuid(query);
            // A UUID is accepted only if it belongs to one of the sender's own pets, so another
            // player's pet is never selected this way.
            if (byUuid != null && owned.contains(byUuid)) target = byUuid;
        }
        if (target == null) {
            for (UUID uuid : owned) {
                // Names are compared without color codes and ignoring case. When two pets share a
                // name, the first one in ownedPets order wins.
                if (stripped(plugin.petNameOf(uuid)).equalsIgnoreCase(query)) { target = uuid; break; }
            }
        }
        if (target == null) {
            send(sender, tr("&cNo tienes ninguna mascota con ese nombre o número. Mira &e/petlist&c.",
                    "&cYou have no pet with that name or number. Check &e/petlist&c."));
            return;
        }
        plugin.selectPet(player, target);
        // A dead pet can still be selected; the message only adds a reminder to revive it.
        send(sender, tr("&aMascota seleccionada: &f", "&aSelected pet: &f") + plugin.petNameOf(target)
                + (plugin.petDead(target) ? tr(" &c(muerta: revívela desde /mascota)", " &c(dead: revive it from /mascota)") : ""));
    }

    // =========================================================
    // /mascota renombrar
    // =========================================================

    private void rename(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { send(sender, tr("&cSolo jugadores.", "&cPlayers only.")); return; }
        if (!permission(sender, "mascotas.rename")) return;
        if (args.length == 0) {
            send(sender, tr("&eUso: /mascota renombrar <nombre>", "&eUsage: /mascota rename <name>"));
            return;
        }
        UUID pet = plugin.selectedOrAutoSelect(player);
        if (pet == null || !plugin.petExists(pet)) {
            send(sender, tr("&cNo tienes mascota seleccionada.", "&cYou do not have a selected pet."));
            return;
        }
        // The owner may always rename. A holder of mascotas.admin may also rename a selected pet
        // that belongs to someone else.
        if (!player.getUniqueId().equals(plugin.petOwner(pet)) && !player.hasPermission("mascotas.admin")) {
            send(sender, tr("&cEsa mascota no es tuya.", "&cThat pet is not yours."));
            return;
        }
        // For example, "  &cRex   the  Wolf " becomes "Rex the Wolf". Input made only of color
        // codes or spaces becomes empty and is rejected below.
        String name = cleanName(String.join(" ", args));
        if (name.isEmpty()) {
            send(sender, tr("&cNombre no válido.", "&cInvalid name."));
            return;
        }
        plugin.renamePet(pet, name);
        // Reads the name back from the plugin, so the confirmation shows what renamePet actually
        // stored.
        send(sender, tr("&aTu mascota ahora se llama &f", "&aYour pet is now called &f") + plugin.petNameOf(pet) + "&a.");
    }

    // =========================================================
    // /mascota llamar
    // =========================================================

    private void call(CommandSender sender) {
        if (!(sender instanceof Player player)) { send(sender, tr("&cSolo jugadores.", "&cPlayers only.")); return; }
        if (!permission(sender, "mascotas.teleport.pull")) return;
        UUID pet = plugin.selectedOrAutoSelect(player);
        if (pet == null || !plugin.petExists(pet)) {
            send(sender, tr("&cNo tienes mascota seleccionada.", "&cYou do not have a selected pet."));
            return;
        }
        // Checked before callPet so a dead pet is never summoned; the player is pointed to the
        // panel to revive it instead.
        if (plugin.petDead(pet)) {
            send(sender, tr("&cTu mascota está muerta. Revívela desde &e/mascota&c.",
                    "&cYour pet is dead. Revive it from &e/mascota&c."));
            return;
        }
        plugin.callPet(player, pet);
    }

    // =========================================================
    // /mascota recargar  &  /petadmin recargar
    // =========================================================

    private void reload(CommandSender sender) {
        // Shared by /mascota recargar and /petadmin reload, so both routes apply the same
        // permission check.
        if (!canReload(sender)) { send(sender, tr("&cNo tienes permiso.", "&cYou do not have permission.")); return; }
        PetConfigTools.ReloadResult result = PetConfigTools.reload(plugin);
        // On a failed load the result carries an error message and no warnings are listed; the
        // reply tells the sender the earlier settings remain.
        if (!result.loaded()) {
            send(sender, tr("&cconfig.yml tiene un error y NO se ha recargado (sigue la configuración anterior): &f",
                    "&cconfig.yml has an error and was NOT reloaded (previous settings kept): &f") + result.error());
            return;
        }
        if (result.warnings().isEmpty()) {
            send(sender, tr("&aConfiguración recargada sin avisos.", "&aConfiguration reloaded with no warnings."));
        } else {
            send(sender, tr("&eConfiguración recargada con &6", "&eConfiguration reloaded with &6")
                    + result.warnings().size() + tr(" &eaviso(s):", " &ewarning(s):"));
            for (String warning : result.warnings()) line(sender, "&7- &e" + warning);
        }
        // Sent after every successful reload, whether or not there were warnings.
        line(sender, tr("&8passives.tick-interval-ticks solo cambia al reiniciar el servidor.",
                "&8passives.tick-interval-ticks only changes after a server restart."));
    }

    // =========================================================
    // /mascota admin <accion>
    // =========================================================

    private void admin(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            // A bare /mascota admin reuses the general help, whose admin lines show because
            // isAnyAdmin has already passed.
            if (isAnyAdmin(sender)) help(sender, label);
            else send(sender, tr("&cNo tienes permiso.", "&cYou do not have permission."));
            return;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "setlevel", "nivel" -> {
                // setlevel and addpoints share the mascotas.admin.setlevel node; mascotas.admin
                // also passes through isAdmin.
                if (!isAdmin(sender, "mascotas.admin.setlevel")) return;
                if (args.length < 3) {
                    send(sender, tr("&eUso: /mascota admin setlevel <jugador|selected|uuid> <nivel>",
                            "&eUsage: /mascota admin setlevel <player|selected|uuid> <level>"));
                    return;
                }
                UUID pet = resolveTarget(sender, args[1]);
                if (pet == null) return;
                // A non-number gives -1 and so fails the level check, as does 0. Any upper limit
                // is left to adminSetLevel.
                int level = parseInt(args[2], -1);
                if (level < 1) { send(sender, tr("&cNivel no válido.", "&cInvalid level.")); return; }
                int applied = plugin.adminSetLevel(pet, level);
                // Reports the level returned by adminSetLevel, which may differ from the one
                // requested.
                send(sender, tr("&aNivel de &f", "&aLevel of &f") + plugin.petNameOf(pet) + " &a-> &b" + applied + "&7.");
            }
            case "addpoints", "puntos" -> {
                if (!isAdmin(sender, "mascotas.admin.setlevel")) return;
                if (args.length < 3) {
                    send(sender, tr("&eUso: /mascota admin addpoints <jugador|selected|uuid> <cantidad>",
                            "&eUsage: /mascota admin addpoints <player|selected|uuid> <amount>"));
                    return;
                }
                UUID pet = resolveTarget(sender, args[1]);
                if (pet == null) return;
                // The default of 0 makes non-numeric or out-of-range input fail the positive check
                // below.
                int amount = parseInt(args[2], 0);
                if (amount <= 0) { send(sender, tr("&cCantidad no válida.", "&cInvalid amount.")); return; }
                int total = plugin.adminAddPoints(pet, amount);
                send(sender, tr("&aPuntos agregados a &f", "&aPoints added to &f") + plugin.petNameOf(pet)
                        + tr("&a. Total: &b", "&a. Total: &b") + total);
            }
            case "givexp", "darxp", "xp" -> {
                if (!isAdmin(sender, "mascotas.admin.givexp")) return;
                if (args.length < 3) {
                    send(sender, tr("&eUso: /mascota admin givexp <jugador|selected|uuid> <cantidad>",
                            "&eUsage: /mascota admin givexp <player|selected|uuid> <amount>"));
                    return;
                }
                UUID pet = resolveTarget(sender, args[1]);
                if (pet == null) return;
                int xp = parseInt(args[2], 0);
                if (xp <= 0) { send(sender, tr("&cCantidad no válida.", "&cInvalid amount.")); return; }
                // The confirmation reads the level afterwards, so it reflects any level change the
                // XP caused.
                plugin.adminGiveXp(pet, xp);
                send(sender, tr("&a+", "&a+") + xp + " XP " + tr("para &f", "for &f") + plugin.petNameOf(pet)
                        + tr("&a. Nivel &b", "&a. Level &b") + plugin.petLevel(pet) + "&a.");
            }
            case "cdreset" -> {
                if (!isAdmin(sender, "mascotas.cooldown.reset")) return;
                if (args.length < 2) {
                    send(sender, tr("&eUso: /mascota admin cdreset <jugador|selected|uuid> [opción]",
                            "&eUsage: /mascota admin cdreset <player|selected|uuid> [option]"));
                    return;
                }
                UUID pet = resolveTarget(sender, args[1]);
                if (pet == null) return;
                // Without a third argument every cooldown is reset, as if "all" had been given.
                String option = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "all";
                if (!COOLDOWN_OPTIONS.contains(option)) {
                    send(sender, tr("&cOpción no válida. Usa: &f", "&cInvalid option. Use: &f") + String.join("|", COOLDOWN_OPTIONS));
                    return;
                }
                plugin.adminResetCooldowns(pet, option);
                send(sender, tr("&aEnfriamientos reiniciados (&f", "&aCooldowns reset (&f") + option
                        + tr("&a) para &f", "&a) for &f") + plugin.petNameOf(pet) + "&a.");
            }
            default -> send(sender, tr("&cAcción desconocida. Usa setlevel, addpoints, givexp o cdreset.",
                    "&cUnknown action. Use setlevel, addpoints, givexp or cdreset."));
        }
    }

    /**
     * Admin target resolution. Accepts: "selected"/"sel"/"seleccionada" (the
     * sender's own selected pet), a pet UUID, a player UUID (that player's
     * selected pet), or an online player's exact name. Returns null (after
     * telling the sender) on any failure.
     */
    private UUID resolveTarget(CommandSender sender, String query) {
        // Keywords are checked before anything else, so a player actually named sel or selected
        // can only be targeted by UUID.
        if ("selected".equalsIgnoreCase(query) || "sel".equalsIgnoreCase(query) || "seleccionada".equalsIgnoreCase(query)) {
            if (!(sender instanceof Player player)) {
                send(sender, tr("&cDesde la consola indica un jugador o un UUID.",
                        "&cFrom the console, give a player or a UUID."));
                return null;
            }
            // Uses selectedPet rather than selectedOrAutoSelect, so an admin with no current
            // selection gets an error instead.
            UUID pet = plugin.selectedPet(player.getUniqueId());
            if (pet == null || !plugin.petExists(pet)) {
                send(sender, tr("&cNo tienes mascota seleccionada.", "&cYou do not have a selected pet."));
                return null;
            }
            return pet;
        }
        UUID uuid = parseUuid(query);
        if (uuid != null) {
            // A UUID is tried as a pet first. Only when no pet has that UUID is it treated as a
            // player's UUID.
            if (plugin.petExists(uuid)) return uuid;
            UUID linked = plugin.selectedPet(uuid); // treat as a player uuid
            if (linked != null && plugin.petExists(linked)) return linked;
            send(sender, tr("&cNo se encontró esa mascota.", "&cThat pet was not found."));
            return null;
        }
        // Needs the exact name of an online player; anyone else must be given by UUID.
        Player online = Bukkit.getPlayerExact(query);
        if (online == null) {
            send(sender, tr("&cEse jugador no está conectado. Usa su UUID o el de la mascota.",
                    "&cThat player is not online. Use their UUID or the pet UUID."));
            return null;
        }
        UUID pet = plugin.selectedPet(online.getUniqueId());
        if (pet != null && plugin.petExists(pet)) return pet;
        send(sender, tr("&c" + online.getName() + " no tiene mascota seleccionada.", "&c" + online.getName() + " has no selected pet."));
        return null;
    }

    // =========================================================
    // TAB COMPLETION
    // =========================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Candidates are built per registered command name, then filtered against the last
        // argument.
        String name = command.getName().toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        switch (name) {
            case "mascota" -> options.addAll(mascotaOptions(sender, args));
            case "petadmin" -> {
                if (args.length == 1 && canReload(sender)) options.add("reload");
            }
            case "petcdreset" -> {
                // Suggests only the first seven cooldown options.
                if (args.length == 1) options.addAll(COOLDOWN_OPTIONS.subList(0, 7));
            }
            // Offered for the first argument only.
            case "petsetlevel" -> { if (args.length == 1) options.add("selected"); }
            default -> { }
        }
        // Matching is a case-insensitive prefix test on the word being typed. An empty last word
        // keeps every candidate, and "/mascota ad" keeps only admin.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(option);
        }
        return matches;
    }

    private List<String> mascotaOptions(CommandSender sender, String[] args) {
        List<String> options = new ArrayList<>();
        // Suggestions use only the subcommand names of the active language, although both
        // languages are accepted when the command runs.
        boolean en = plugin.isEnglish();
        if (args.length == 1) {
            options.add(en ? "help" : "ayuda");
            options.add("info");
            if (sender.hasPermission("mascotas.select")) options.add(en ? "select" : "seleccionar");
            if (sender.hasPermission("mascotas.rename")) options.add(en ? "rename" : "renombrar");
            if (sender.hasPermission("mascotas.teleport.pull")) options.add(en ? "call" : "llamar");
            if (canReload(sender)) options.add(en ? "reload" : "recargar");
            if (isAnyAdmin(sender)) options.add("admin");
            return options;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Slot candidates follow ownedPets order, the same order select uses to resolve "#n".
        if (Set.of("seleccionar", "select", "sel").contains(sub) && args.length == 2 && sender instanceof Player player) {
            List<UUID> owned = plugin.ownedPets(player.getUniqueId());
            for (int i = 0; i < owned.size(); i++) {
                options.add("#" + (i + 1));
                String petName = stripped(plugin.petNameOf(owned.get(i)));
                if (!petName.contains(" ")) options.add(petName); // single-word names are tab-safe
            }
            return options;
        }
        // Offers online player names only to mascotas.admin holders, matching the admin-only
        // lookup in info.
        if ("info".equals(sub) && args.length == 2 && sender.hasPermission("mascotas.admin")) {
            Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
            return options;
        }
        if ("admin".equals(sub) && isAnyAdmin(sender)) {
            if (args.length == 2) {
                options.addAll(List.of("setlevel", "addpoints", "givexp", "cdreset"));
            } else if (args.length == 3) {
                // The selected keyword is offered only to players, since resolveTarget rejects it
                // from the console.
                if (sender instanceof Player) options.add("selected");
                Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
            } else if (args.length == 4) {
                switch (args[1].toLowerCase(Locale.ROOT)) {
                    // Sample values only; the last one is the current maximum level, so admins can
                    // jump straight to it.
                    case "setlevel", "nivel" -> options.addAll(List.of("1", "10", "25", String.valueOf(plugin.petMaxLevel())));
                    case "addpoints", "puntos" -> options.addAll(List.of("1", "5", "10"));
                    case "givexp", "darxp", "xp" -> options.addAll(List.of("10", "50", "100"));
                    case "cdreset" -> options.addAll(COOLDOWN_OPTIONS.subList(0, 7));
                    default -> { }
                }
            }
            return options;
        }
        return options;
    }

    // =========================================================
    // HELPERS
    // =========================================================

    private boolean isReload(String word) {
        String w = word.toLowerCase(Locale.ROOT);
        return w.equals("reload") || w.equals("recargar");
    }

    private boolean canReload(CommandSender sender) {
        // mascotas.admin also grants reload.
        return sender.hasPermission("mascotas.admin.reload") || sender.hasPermission("mascotas.admin");
    }

    /**
     * True if the sender holds any node that unlocks at least one admin action. This decides
     * whether admin help and admin suggestions are shown.
     */
    private boolean isAnyAdmin(CommandSender sender) {
        return sender.hasPermission("mascotas.admin")
                || sender.hasPermission("mascotas.admin.setlevel")
                || sender.hasPermission("mascotas.admin.givexp")
                || sender.hasPermission("mascotas.cooldown.reset");
    }

    /**
     * Sends the refusal itself, so callers just return on false. mascotas.admin satisfies every
     * node checked this way.
     */
    private boolean isAdmin(CommandSender sender, String node) {
        if (sender.hasPermission(node) || sender.hasPermission("mascotas.admin")) return true;
        send(sender, tr("&cNo tienes permiso.", "&cYou do not have permission."));
        return false;
    }

    /**
     * Unlike isAdmin, mascotas.admin does not stand in for the node here.
     */
    private boolean permission(CommandSender sender, String node) {
        if (sender.hasPermission(node)) return true;
        send(sender, tr("&cNo tienes permiso.", "&cYou do not have permission."));
        return false;
    }

    /** Strip color codes, collapse whitespace and cap the length of a candidate nickname. */
    static String cleanName(String raw) {
        // Treats null as empty. After stripColor removes section-sign codes, the regex removes
        // codes written with an ampersand, and any lone section sign left over is dropped.
        String clean = ChatColor.stripColor(raw == null ? "" : raw)
                .replaceAll("(?i)[&§][0-9a-fk-orx]", "")
                .replace("§", "")
                .replaceAll("\\s+", " ")
                .trim();
        // Trimming again after the cut avoids a trailing space, so a 30-character name can come
        // back as 23 characters when the 24th was a space. An emoji cut in half would leave a
        // lone surrogate that pets.yml cannot save, so the cut then keeps one character less.
        if (clean.length() > MAX_NAME_LENGTH) clean = clean.substring(0,
                MAX_NAME_LENGTH - (Character.isHighSurrogate(clean.charAt(MAX_NAME_LENGTH - 1)) ? 1 : 0)).trim();
        return clean;
    }

    /** Plain-text name (no color) for matching and tab completion. */
    private String stripped(String colored) {
        // Both null checks make this return an empty string rather than null, so callers can
        // compare it and call contains without checks.
        String plain = ChatColor.stripColor(colored == null ? "" : colored);
        return plain == null ? "" : plain.trim();
    }

    /**
     * send adds the plugin prefix and is used for the first line of a reply; line only colorizes
     * and is used for follow-up lines.
     */
    private void send(CommandSender sender, String msg) { plugin.sendPrefixed(sender, msg); }
    private void line(CommandSender sender, String msg) { sender.sendMessage(plugin.colorize(msg)); }
    /**
     * Every user-facing text passes its Spanish and English versions to plugin.tr, which returns
     * the one to show.
     */
    private String tr(String es, String en) { return plugin.tr(es, en); }

    private static int parseInt(String s, int def) {
        // Catching Exception also covers a null argument, so null, blank, non-numeric or
        // out-of-int-range input all give the default.
        try { return Integer.parseInt(s.trim()); } catch (Exception ignored) { return def; }
    }

    static UUID parseUuid(String s) {
        if (s == null || s.isBlank()) return null;
        // Blank input returns null before parsing and malformed text returns null too, so callers
        // need only a null check.
        try { return UUID.fromString(s.trim()); } catch (IllegalArgumentException ignored) { return null; }
    }
}
