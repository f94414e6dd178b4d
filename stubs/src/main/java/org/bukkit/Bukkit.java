// Stand-in for the Bukkit API: the static server (worlds, players, entities, commands, ticks).
package org.bukkit;

import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static { System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n"); }
    static final List<World> worlds = new ArrayList<>();
    static final List<Player> players = new ArrayList<>();
    static final List<Entity> entities = new ArrayList<>();
    private static PluginManager plugins = new PluginManager();
    private static BukkitScheduler scheduler = new BukkitScheduler();
    private static ConsoleCommandSender console = new ConsoleCommandSender();
    private Bukkit() { }
    public static PluginManager getPluginManager() { return plugins; }
    public static BukkitScheduler getScheduler() { return scheduler; }
    public static Logger getLogger() { return Logger.getLogger("Minecraft"); }
    public static List<World> getWorlds() { return new ArrayList<>(worlds); }
    public static World getWorld(UUID id) { return first(worlds, w -> w.getUID().equals(id)); }
    public static World getWorld(String name) { return first(worlds, w -> w.getName().equals(name)); }
    public static Entity getEntity(UUID id) { return first(entities, e -> e.getUniqueId().equals(id) && e.isValid()); }
    public static Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    public static Player getPlayerExact(String name) { return first(players, p -> p.getName().equalsIgnoreCase(name)); }
    public static Player getPlayer(UUID id) { return first(players, p -> p.getUniqueId().equals(id)); }
    private static <T> T first(List<T> list, java.util.function.Predicate<T> test) { return list.stream().filter(test).findFirst().orElse(null); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Bad chest size " + size);
        return new Inventory(holder, size, title, InventoryType.CHEST);
    }
    public static ConsoleCommandSender getConsoleSender() { return console; }
    public static boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().replaceFirst("^/", "").split(" ");
        Player p = w.length == 2 ? getPlayerExact(w[1]) : null;
        if (w[0].equalsIgnoreCase("op") && sender.isOp() && p != null) {
            p.setOp(true);
            sender.sendMessage("Made " + p.getName() + " a server operator");
            return true;
        }
        PluginCommand command = plugins.findCommand(w[0]);
        if (command == null) sender.sendMessage("Unknown command.");
        return command != null && command.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }
    // Stand-in members below: tab completion, reset, worlds, players and ticks.
    public static List<String> tabComplete(CommandSender sender, String line) {
        String[] w = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = plugins.findCommand(w[0]);
        return command == null ? new ArrayList<>() : command.tabComplete(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }
    /**
     * Bukkit has no reset; this one clears all worlds, players and entities, and replaces the
     * plugin manager, scheduler and console sender.
     */
    public static void reset() {
        worlds.clear();
        players.clear();
        entities.clear();
        plugins = new PluginManager();
        scheduler = new BukkitScheduler();
        console = new ConsoleCommandSender();
    }
    /**
     * Bukkit's createWorld takes a WorldCreator; this one builds and registers a world from only a
     * name and an environment.
     */
    public static World createWorld(String name, World.Environment env) {
        World world = new World(name, env);
        worlds.add(world);
        return world;
    }
    public static Player addPlayer(String name, Location at) {
        Player p = new Player(name);
        players.add(p);
        entities.add(p);
        p.teleport(at);
        return p;
    }
    /**
     * Bukkit has no tick method; here each call runs the due scheduler tasks, then the chunk
     * updates of each world, then removes dead entities.
     */
    public static void tick() {
        scheduler.tick();
        for (World w : getWorlds()) w.updateChunks();
        entities.removeIf(Entity::isDead);
    }
    public static void tick(int n) { for (int i = 0; i < n; i++) tick(); }
}
