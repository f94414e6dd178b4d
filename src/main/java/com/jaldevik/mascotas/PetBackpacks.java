/*
 * Keeps each pet's backpack as an item list in the supplied FileConfiguration and mirrors it into
 * one shared chest menu while the menu is in use. open builds the menu once from the stored
 * "inventory" list, fills slots past the pet's capacity with tagged placeholder panes, and moves
 * items beyond capacity into an "inventory-overflow" list that is later handed to the owner.
 * Clicks, drags, closes, store calls and syncIfLive write the menu back to the stored list, with
 * clicks and drags deferred a tick. A scheduled cleanup drops the menu once no one views it. The
 * live and liveIndex maps form a two-way pair and are always updated together.
 */
package com.jaldevik.mascotas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

final class PetBackpacks implements Listener {
    /**
     * Upper bound for any capacity: six rows of nine, the largest chest menu.
     */
    static final int MAX_SLOTS = 54;

    private static final String PREFIX = "&a[Pet]&7 ";
    private static final String INVENTORY = "inventory";
    private static final String OVERFLOW = "inventory-overflow";

    private final JavaPlugin plugin;
    /**
     * Called on every read and write rather than cached, so each access sees whatever
     * configuration the supplier returns at that moment.
     */
    private final Supplier<FileConfiguration> data;
    /**
     * Raw per-pet slot count; capacity(UUID) clamps it to 0..MAX_SLOTS before any use.
     */
    private final ToIntFunction<UUID> capacity;
    /**
     * Run after most writes; saveSoon is used only when a backpack menu closes.
     */
    private final Runnable markDirty;
    private final Runnable saveSoon;
    /**
     * Placeholder panes carry a byte under this key, and isPlaceholder checks only for its
     * presence.
     */
    private final NamespacedKey lockedKey;

    /**
     * At most one menu per pet; every viewer of that pet shares the same Inventory object.
     */
    private final Map<UUID, Inventory> live = new HashMap<>();
    /**
     * Reverse of live, keyed by identity so two menus with equal contents never collide.
     */
    private final Map<Inventory, UUID> liveIndex = new IdentityHashMap<>();
    /**
     * Pets with a sync task already queued, so many clicks in one tick queue a single write.
     */
    private final Set<UUID> pendingSync = new HashSet<>();
    /**
     * Same de-duplication for cleanup tasks, per menu.
     */
    private final Set<Inventory> pendingCleanup =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Other chest menus whose holder class is in this package, kept so shutdown can close them.
     */
    private final Set<Inventory> menus =
            Collections.newSetFromMap(new IdentityHashMap<>());

    PetBackpacks(JavaPlugin plugin, Supplier<FileConfiguration> data,
                 ToIntFunction<UUID> capacity, Runnable markDirty, Runnable saveSoon) {
        this.plugin = plugin;
        this.data = data;
        this.capacity = capacity;
        this.markDirty = markDirty;
        this.saveSoon = saveSoon;
        this.lockedKey = new NamespacedKey(plugin, "locked_slot");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Creates the live view on first use for this lifecycle, then opens it. */
    void open(Player player, UUID petId, IntFunction<Inventory> menuFactory) {
        Inventory inventory = live.get(petId);
        if (inventory == null) {
            // Rows round up and are clamped to 1..6; for example 10 slots gives (10+8)/9 = 2 rows,
            // an 18-slot menu, and 0 slots still gives one fully locked row.
            int slots = capacity(petId);
            int rows = Math.max(1, Math.min(6, (slots + 8) / 9));
            inventory = menuFactory.apply(rows * 9);
            List<ItemStack> overflow = new ArrayList<>();
            int slot = 0;
            // Stored items fill slots in list order, so gaps are compacted. If capacity dropped
            // from 18 to 9 with 12 items stored, the last 3 go to overflow.
            for (ItemStack item : readList(petId, INVENTORY)) {
                if (slot < slots) {
                    inventory.setItem(slot++, item);
                } else {
                    overflow.add(item);
                }
            }
            for (int locked = slots; locked < inventory.getSize(); locked++) {
                inventory.setItem(locked, placeholder());
            }
            live.put(petId, inventory);
            liveIndex.put(inventory, petId);
            // Trimmed items are appended to any earlier overflow, and the inventory list is
            // rewritten from the menu so those items are not kept in both lists.
            if (!overflow.isEmpty()) {
                List<ItemStack> withheld = readList(petId, OVERFLOW);
                withheld.addAll(overflow);
                writeList(petId, OVERFLOW, withheld);
                writeInventory(petId, inventory);
                markDirty.run();
            }
        }
        // Runs on every open, even when the menu already existed, so an owner can collect overflow
        // after freeing space.
        deliverOverflow(player, petId);
        player.openInventory(inventory);
        // If the player is not viewing the menu a tick later, for example because the open was
        // cancelled, the cleanup drops it.
        scheduleCleanup(inventory);
    }

    /** Persists an edit that arrives with no Bukkit event. */
    void syncIfLive(UUID petId, Inventory inventory) {
        // Writes only when this exact Inventory is the live menu for this pet; stale or unrelated
        // menus are ignored.
        if (petId != null && inventory != null
                && liveIndex.get(inventory) != null && petId.equals(liveIndex.get(inventory))) {
            writeInventory(petId, inventory);
            markDirty.run();
        }
    }

    /** Best-effort merge into the backpack; returns what did not fit, or null. */
    ItemStack store(UUID petId, ItemStack incoming) {
        // Nothing to store is reported as nothing left over, the same null as a full fit.
        if (incoming == null || incoming.getType().isAir() || incoming.getAmount() <= 0) {
            return null;
        }
        int capacity = capacity(petId);
        ItemStack leftover = incoming.clone();
        Inventory open = live.get(petId);
        if (open != null) {
            // The limit excludes locked slots and never passes the menu size.
            int limit = Math.min(capacity, open.getSize());
            boolean changed = false;
            // First pass tops up similar existing stacks; placeholders are skipped even if
            // similar.
            for (int slot = 0; slot < limit && leftover.getAmount() > 0; slot++) {
                ItemStack existing = open.getItem(slot);
                if (existing == null || existing.getType().isAir() || isPlaceholder(existing)
                        || !existing.isSimilar(leftover)) {
                    continue;
                }
                // Free room is the smaller of the item and menu stack limits minus the current
                // amount; 60 of 64 gives 4.
                int space = Math.min(existing.getMaxStackSize(), open.getMaxStackSize())
                        - existing.getAmount();
                if (space <= 0) {
                    continue;
                }
                int moved = Math.min(space, leftover.getAmount());
                ItemStack merged = existing.clone();
                merged.setAmount(existing.getAmount() + moved);
                open.setItem(slot, merged);
                leftover.setAmount(leftover.getAmount() - moved);
                changed = true;
            }
            // Second pass fills only empty slots, so placeholder panes, which are not air, are
            // never overwritten.
            for (int slot = 0; slot < limit && leftover.getAmount() > 0; slot++) {
                ItemStack existing = open.getItem(slot);
                if (existing != null && !existing.getType().isAir()) {
                    continue;
                }
                int moved = Math.min(Math.min(leftover.getMaxStackSize(), open.getMaxStackSize()),
                        leftover.getAmount());
                ItemStack placed = leftover.clone();
                placed.setAmount(moved);
                open.setItem(slot, placed);
                leftover.setAmount(leftover.getAmount() - moved);
                changed = true;
            }
            if (changed) {
                // The write back happens a tick later through the same queue as clicks, so it
                // merges with any edits made in that tick.
                scheduleSync(petId);
            }
            return leftover.getAmount() <= 0 ? null : leftover;
        }
        // With no menu open, the stored list is edited directly. readList drops air and empty
        // stacks, so its size counts used slots.
        List<ItemStack> stored = readList(petId, INVENTORY);
        boolean changed = false;
        for (ItemStack existing : stored) {
            if (leftover.getAmount() <= 0) {
                break;
            }
            if (!existing.isSimilar(leftover)) {
                continue;
            }
            // Here only the item's own stack limit applies, as there is no menu limit.
            int space = Math.max(0, existing.getMaxStackSize() - existing.getAmount());
            if (space <= 0) {
                continue;
            }
            int moved = Math.min(space, leftover.getAmount());
            existing.setAmount(existing.getAmount() + moved);
            leftover.setAmount(leftover.getAmount() - moved);
            changed = true;
        }
        // With capacity 2, [dirt x64] stored and 100 cobblestone incoming, nothing merges, one
        // cobblestone x64 is added, the list reaches 2, and 36 are returned.
        while (leftover.getAmount() > 0 && stored.size() < capacity) {
            int moved = Math.min(leftover.getMaxStackSize(), leftover.getAmount());
            ItemStack placed = leftover.clone();
            placed.setAmount(moved);
            stored.add(placed);
            leftover.setAmount(leftover.getAmount() - moved);
            changed = true;
        }
        if (changed) {
            writeList(petId, INVENTORY, stored);
            markDirty.run();
        }
        return leftover.getAmount() <= 0 ? null : leftover;
    }

    /** Commits state before closing viewers. */
    void closeAndSync(UUID petId) {
        Inventory inventory = live.get(petId);
        if (inventory == null) {
            return;
        }
        // The menu is written and unregistered before viewers are closed. The close events that
        // follow then find no liveIndex entry and neither write again nor schedule cleanup.
        writeInventory(petId, inventory);
        live.remove(petId);
        liveIndex.remove(inventory);
        markDirty.run();
        for (HumanEntity viewer : new ArrayList<>(inventory.getViewers())) {
            viewer.closeInventory();
        }
    }

    /** Commits every live menu once at disable and closes all viewers. */
    void shutdown() {
        // Each live menu is written once. markDirty runs only if there was at least one.
        for (Map.Entry<UUID, Inventory> entry : live.entrySet()) {
            writeInventory(entry.getKey(), entry.getValue());
        }
        if (!live.isEmpty()) {
            markDirty.run();
        }
        // Menus are collected before the maps are cleared. Close events fired by closeInventory
        // then find nothing registered.
        List<Inventory> openMenus = new ArrayList<>(live.values());
        openMenus.addAll(menus);
        live.clear();
        liveIndex.clear();
        menus.clear();
        pendingSync.clear();
        pendingCleanup.clear();
        for (Inventory inventory : openMenus) {
            for (HumanEntity viewer : new ArrayList<>(inventory.getViewers())) {
                viewer.closeInventory();
            }
        }
    }

    /**
     * Recognised by the data key alone, not by material or name.
     */
    boolean isPlaceholder(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null
                && meta.getPersistentDataContainer().has(lockedKey, PersistentDataType.BYTE);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        Inventory inventory = event.getInventory();
        // Only chest-type menus with no block location count, and only those whose holder class
        // lives in this package. Cancelled opens are skipped through ignoreCancelled.
        if (inventory.getType() != InventoryType.CHEST || inventory.getLocation() != null) {
            return;
        }
        InventoryHolder holder = inventory.getHolder();
        if (holder != null && holder.getClass().getName()
                .startsWith(PetBackpacks.class.getPackageName() + ".")) {
            menus.add(inventory);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClick(InventoryClickEvent event) {
        // getInventory is the top menu, so clicks in the player's own half, such as shift-clicks
        // into the backpack, also sync. Cancelled clicks are not filtered.
        UUID petId = liveIndex.get(event.getInventory());
        if (petId != null) {
            scheduleSync(petId);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDrag(InventoryDragEvent event) {
        UUID petId = liveIndex.get(event.getInventory());
        if (petId != null) {
            scheduleSync(petId);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        UUID petId = liveIndex.get(inventory);
        if (petId != null) {
            // Written at once, without waiting a tick, then saveSoon runs. Cleanup for both
            // backpack and tracked menus waits for the last viewer.
            writeInventory(petId, inventory);
            saveSoon.run();
        }
        if (petId != null || menus.contains(inventory)) {
            scheduleCleanup(inventory);
        }
    }

    /** Reads after Bukkit has finished the click/drag that just changed the menu. */
    private void scheduleSync(UUID petId) {
        // add returns false when a task is already queued. The enabled check avoids scheduling
        // from a disabled plugin, which Bukkit rejects.
        if (plugin.isEnabled() && pendingSync.add(petId)) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                pendingSync.remove(petId);
                // Looks the menu up again when the task runs, so a menu closed in between is not
                // written.
                Inventory inventory = live.get(petId);
                if (inventory != null) {
                    writeInventory(petId, inventory);
                    markDirty.run();
                }
            });
        }
    }

    /** Waits a tick and only cleans up once the menu has no viewers left. */
    private void scheduleCleanup(Inventory inventory) {
        if (plugin.isEnabled() && pendingCleanup.add(inventory)) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                pendingCleanup.remove(inventory);
                // Another viewer keeps the menu live; that viewer's own close schedules a new
                // cleanup.
                if (!inventory.getViewers().isEmpty()) {
                    return;
                }
                menus.remove(inventory);
                UUID petId = liveIndex.remove(inventory);
                if (petId != null) {
                    writeInventory(petId, inventory);
                    // The two-argument remove leaves the map alone if a newer menu for the same
                    // pet has replaced this one.
                    live.remove(petId, inventory);
                    markDirty.run();
                }
            });
        }
    }

    /** Gives overflow to an owner or withholds it from a non-owner; never deletes it. */
    private void deliverOverflow(Player player, UUID petId) {
        List<ItemStack> withheld = readList(petId, OVERFLOW);
        if (withheld.isEmpty()) {
            return;
        }
        String owner = data.get().getString("pets." + petId + ".owner");
        // Compared as UUID strings; with no owner stored, any opener receives the overflow.
        if (owner != null && !owner.equals(player.getUniqueId().toString())) {
            message(player, text(
                    "&eEsta mochila tiene objetos pendientes de devolver a su dueño.",
                    "&eThis backpack has items waiting to be returned to its owner."));
            return;
        }
        List<ItemStack> stillWithheld = new ArrayList<>();
        int returned = 0;
        for (ItemStack item : withheld) {
            int notReturned = 0;
            // addItem returns the parts that did not fit; only those are kept withheld.
            for (ItemStack left : player.getInventory().addItem(item.clone()).values()) {
                notReturned += left.getAmount();
                stillWithheld.add(left);
            }
            returned += item.getAmount() - notReturned;
        }
        // Rewritten even if nothing moved; an empty list removes the key through writeList.
        writeList(petId, OVERFLOW, stillWithheld);
        markDirty.run();
        if (returned > 0) {
            message(player, text(
                    "&eTu mochila tenía más objetos que huecos: se han devuelto a tu inventario.",
                    "&eYour backpack had more items than slots: they were returned to your inventory."));
        }
        if (!stillWithheld.isEmpty()) {
            message(player, text(
                    "&cInventario lleno: quedan objetos de la mochila por devolver. Libera espacio y vuelve a abrirla.",
                    "&cInventory full: some backpack items are still waiting. "
                            + "Free some space and open it again."));
        }
    }

    private void writeInventory(UUID petId, Inventory inventory) {
        List<ItemStack> stored = new ArrayList<>();
        // Slots are read in order and placeholders, air and empty stacks are dropped, so gaps
        // vanish and a reopened menu packs items into the leading slots.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir() && item.getAmount() > 0
                    && !isPlaceholder(item)) {
                stored.add(item.clone());
            }
        }
        writeList(petId, INVENTORY, stored);
    }

    private List<ItemStack> readList(UUID petId, String key) {
        List<ItemStack> result = new ArrayList<>();
        List<?> raw = data.get().getList("pets." + petId + '.' + key);
        if (raw == null) {
            return result;
        }
        for (Object value : raw) {
            // Entries that are not ItemStacks, air or non-positive amounts are skipped. Clones are
            // returned, so callers may mutate them freely.
            if (value instanceof ItemStack item && !item.getType().isAir() && item.getAmount() > 0) {
                result.add(item.clone());
            }
        }
        return result;
    }

    private void writeList(UUID petId, String key, List<ItemStack> items) {
        // Empty overflow deletes its key; an empty inventory is still stored as an empty list.
        if (OVERFLOW.equals(key) && items.isEmpty()) {
            data.get().set("pets." + petId + '.' + key, null);
        } else {
            data.get().set("pets." + petId + '.' + key, items);
        }
    }

    private int capacity(UUID petId) {
        // A callback returning 70 becomes 54, and -3 becomes 0.
        return Math.max(0, Math.min(MAX_SLOTS, capacity.applyAsInt(petId)));
    }

    private ItemStack placeholder() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(text("&8Bloqueado", "&8Locked")));
            meta.setLore(List.of(color(text(
                    "&7Desbloquea mas slots con talentos.",
                    "&7Unlock more slots with talents."))));
            // Every item flag is hidden; the data key on the next line is what marks the pane as
            // locked.
            meta.addItemFlags(ItemFlag.values());
            meta.getPersistentDataContainer().set(lockedKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void message(Player player, String text) {
        player.sendMessage(color(PREFIX + text));
    }

    private String text(String es, String en) {
        // English only when "language" equals "en" in any case; any other value, or a missing one,
        // gives Spanish.
        return "en".equalsIgnoreCase(plugin.getConfig().getString("language", "es")) ? en : es;
    }

    private static String color(String text) {
        // Null text becomes an empty string before '&' codes are translated.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
