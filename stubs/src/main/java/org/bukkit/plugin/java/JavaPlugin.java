// Stand-in for the Bukkit API: base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, TabExecutor {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private String name;
    private File dataFolder;
    private boolean enabled;
    private FileConfiguration config;
    public final void init(String name, File dataFolder, List<PluginCommand> commands) { // stand-in, for the loader
        this.name = name;
        this.dataFolder = dataFolder;
        commands.forEach(c -> this.commands.put(c.getName().toLowerCase(Locale.ROOT), c));
    }
    public final void setEnabled(boolean enable) { // stand-in, for the PluginManager
        if (enabled == enable) return;
        if (enable) { enabled = true; onEnable(); return; }
        // isEnabled() still reads true during onDisable here, while Bukkit clears the flag before
        // calling it.
        try { onDisable(); } finally { enabled = false; }
    }
    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
    /**
     * The embedded config.yml is not set as defaults here, unlike Bukkit.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
    public File getDataFolder() { return dataFolder; }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * A plain named logger, without the "[name]" prefix of Bukkit's plugin logger.
     */
    public Logger getLogger() { return Logger.getLogger(name); }
    public boolean isEnabled() { return enabled; }
    public String getName() { return name; }
}
