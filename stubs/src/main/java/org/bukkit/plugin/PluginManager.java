// Stand-in for the Bukkit API: plug-in loading, events, commands and permissions.
package org.bukkit.plugin;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.command.*;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventHandler info) { }
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<CommandSender, Map<String, Boolean>> grants = new IdentityHashMap<>();
    private final Map<CommandSender, List<String>> inboxes = new IdentityHashMap<>();
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private @EventHandler is skipped here, while
        // Bukkit also registers methods declared on the listener's class.
        for (Method m : listener.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getAnnotation(EventHandler.class)));
        }
    }
    public void callEvent(Event event) {
        List<Handler> due = new ArrayList<>(handlers);
        due.removeIf(h -> !h.method.getParameterTypes()[0].isInstance(event));
        due.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : due) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            }
        }
    }
    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        Bukkit.getWorlds().forEach(w -> w.removePluginChunkTickets(plugin));
    }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    // Stand-in: loads the plug-in named by plugin.yml on the context class path (main, commands, permission defaults).
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(File dataFolder) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getConstructor().newInstance();
            List<PluginCommand> made = new ArrayList<>();
            ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).forEach((name, v) -> {
                Map<String, Object> props = v instanceof Map ? (Map<String, Object>) v : Map.of();
                Object a = props.getOrDefault("aliases", List.of());
                PluginCommand command = new PluginCommand(name, plugin, (String) props.get("usage"),
                        a instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(a.toString()));
                made.add(command);
                for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                commands.put(name.toLowerCase(Locale.ROOT), command);
            });
            ((Map<String, Object>) yml.getOrDefault("permissions", Map.of())).forEach((node, v) -> defaults.put(node, v instanceof Map<?, ?> m ? m.get("default") : null));
            plugin.init((String) yml.get("name"), dataFolder, made);
            plugins.put(plugin.getName(), plugin);
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plug-in of plugin.yml", e);
        }
    }
    public PluginCommand findCommand(String label) { // stand-in: by name or alias, enabled plug-ins only
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin().isEnabled() ? command : null;
    }
    // Stand-in sender state: explicit grant, else the plugin.yml default (true, false, op, not op), else op.
    public static boolean hasPermission(CommandSender sender, String node) {
        Boolean granted = Bukkit.getPluginManager().grants.getOrDefault(sender, Map.of()).get(node);
        String def = String.valueOf(Bukkit.getPluginManager().defaults.get(node)).toLowerCase(Locale.ROOT);
        // Only the exact text "not op" inverts the op check here; Bukkit also reads forms such as
        // "!op" and "notop", which this code treats like "op".
        return granted != null ? granted : def.equals("true") || !def.equals("false") && sender.isOp() != def.equals("not op");
    }
    public static void setPermission(CommandSender sender, String node, Boolean value) {
        Map<String, Boolean> g = Bukkit.getPluginManager().grants.computeIfAbsent(sender, s -> new HashMap<>());
        if (value == null) g.remove(node); else g.put(node, value);
    }
    public static List<String> receivedMessages(CommandSender sender) {
        return Bukkit.getPluginManager().inboxes.computeIfAbsent(sender, s -> new ArrayList<>());
    }
}
