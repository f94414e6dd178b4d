// Stand-in for the Bukkit API: the example host playing the server's part (mvn -q compile exec:java).
package org.bukkit;

import java.io.*;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class ExampleHost {
    private static int steveSeen, consoleSeen;
    private static String lastMenu = "";

    public static void main(String[] args) throws IOException {
        Bukkit.reset();
        World world = Bukkit.createWorld("world", World.Environment.NORMAL);
        Bukkit.createWorld("world_nether", World.Environment.NETHER);
        Plugin plugin = Bukkit.getPluginManager().loadPlugin(new File("target/server/plugins/TwoCMascotas"));
        Bukkit.getPluginManager().enablePlugin(plugin);
        Player steve = Bukkit.addPlayer("Steve", new Location(world, 0.5, 64, 0.5, 0, 20));
        Wolf wolf = world.spawn(new Location(world, 0.5, 64, 3.5), Wolf.class);
        wolf.setTamed(true);
        wolf.setOwner(steve);
        print(steve);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; print(steve)) {
            String[] w = line.trim().split(" +", 2);
            String rest = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "console" -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rest);
                case "tick" -> Bukkit.tick(rest.isEmpty() ? 20 : Integer.parseInt(rest));
                case "click" -> steve.click(Integer.parseInt(rest));
                case "close" -> steve.closeInventory();
                case "tab" -> System.out.println("[tab] " + String.join(", ", Bukkit.tabComplete(steve, line.stripLeading().substring(3).stripLeading())));
                default -> {
                    if (w[0].startsWith("/")) Bukkit.dispatchCommand(steve, line);
                    else if (!w[0].isEmpty()) System.out.println("(unknown input: " + line + ")");
                }
            }
            Bukkit.tick();
        }
        Bukkit.getPluginManager().disablePlugin(plugin);
        print(steve);
        System.exit(0);
    }

    private static void print(Player steve) {
        steveSeen = messages("Steve", steve, steveSeen);
        consoleSeen = messages("console", Bukkit.getConsoleSender(), consoleSeen);
        Inventory menu = steve.getOpenInventory();
        StringBuilder text = new StringBuilder(menu == null ? "" : menu.getTitle() + "\n");
        for (int slot = 0; menu != null && slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (item == null) continue;
            text.append(("  " + slot + ": " + item.getType() + " x" + item.getAmount() + " " + (meta.hasDisplayName() ? meta.getDisplayName() : "")
                    + " | " + String.join(" / ", meta.hasLore() ? meta.getLore() : List.of())).stripTrailing()).append('\n');
        }
        if (menu != null && !text.toString().equals(lastMenu)) System.out.print(ChatColor.stripColor(text.toString()));
        lastMenu = text.toString();
    }

    private static int messages(String who, CommandSender sender, int seen) {
        List<String> all = sender.getReceivedMessages();
        all.subList(seen, all.size()).forEach(m -> System.out.println("[" + who + "] " + ChatColor.stripColor(m)));
        return all.size();
    }
}
