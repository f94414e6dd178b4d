// Stand-in for the Bukkit API: a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;
    public PluginCommand(String name, Plugin plugin, String usage, List<String> aliases) { // stand-in, for the loader
        super(name, usage, aliases);
        this.plugin = plugin;
    }
    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor != null ? executor : (CommandExecutor) plugin; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer != null ? completer : (TabCompleter) plugin; }
    /**
     * Unlike Bukkit, no permission or plugin-enabled check runs before the executor; a false
     * result sends the usage lines with <command> replaced by the label.
     */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        boolean done = getExecutor().onCommand(sender, this, label, args);
        if (!done && getUsage() != null && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return done;
    }
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> out = getTabCompleter().onTabComplete(sender, this, label, args);
        return out == null ? new ArrayList<>() : out;
    }
}
