package com.jaldevik.mascotas;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the stand-in server (stubs/) with the plug-in as plugin.yml declares it: a non-op Steve in
 * "world" looking at his tamed wolf three blocks ahead.
 */
abstract class PluginFixture {

    @TempDir
    File folder;
    World world;
    World nether;
    TwoCMascotas plugin;
    Player steve;
    Wolf wolf;

    @BeforeEach
    void boot() {
        Bukkit.reset();
        world = Bukkit.createWorld("world", World.Environment.NORMAL);
        nether = Bukkit.createWorld("world_nether", World.Environment.NETHER);
        start();
        steve = Bukkit.addPlayer("Steve", new Location(world, 0.5, 64, 0.5, 0, 20));
        wolf = tamedWolf(steve, new Location(world, 0.5, 64, 3.5));
    }

    @AfterEach
    void stop() {
        Bukkit.getPluginManager().disablePlugin(plugin);
    }

    void start() {
        plugin = (TwoCMascotas) Bukkit.getPluginManager().loadPlugin(folder);
        Bukkit.getPluginManager().enablePlugin(plugin);
    }

    static Wolf tamedWolf(Player owner, Location at) {
        Wolf tamed = at.getWorld().spawn(at, Wolf.class);
        tamed.setTamed(true);
        tamed.setOwner(owner);
        return tamed;
    }

    /** Steve registers and selects the wolf he looks at. */
    UUID selectWolf() {
        run(steve, "petselect");
        return wolf.getUniqueId();
    }

    /** Runs a command line as the sender, then one tick; returns what the sender received, colours stripped. */
    static String run(CommandSender sender, String line) {
        int seen = sender.getReceivedMessages().size();
        Bukkit.dispatchCommand(sender, line);
        Bukkit.tick();
        return received(sender, seen);
    }

    static String received(CommandSender sender, int from) {
        List<String> all = sender.getReceivedMessages();
        return ChatColor.stripColor(String.join("\n", all.subList(from, all.size())));
    }
}
