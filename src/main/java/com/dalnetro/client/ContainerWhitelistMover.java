/*
 * Sends the client's container clicks for three jobs: quick-moving the slots that
 * WhitelistMovePlanner picks for a whitelist query, quick-moving slots that the active search
 * highlights to or from one side, and swapping slots into creative-tab order. Each job snapshots
 * the open menu's slots into WhitelistMovePlanner.SlotSnapshot records, lets the planner choose
 * slot indices or swaps, and then clicks through the client game mode. The has/can methods run the
 * same planning without clicking, so a caller can check whether an action would do anything. The
 * move loops compare a text key of slot contents before and after each pass and stop once a pass
 * changes nothing.
 */
package com.dalnetro.client;

import com.dalnetro.storage.SearchQueries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

final class ContainerWhitelistMover {
    private ContainerWhitelistMover() {
    }

    /**
     * Needs a player and a game mode to click, and a browse query is treated as having no
     * whitelist, so nothing is moved.
     */
    static void apply(Minecraft client, AbstractContainerMenu menu, String whitelistQuery) {
        if (client == null
            || client.player == null
            || client.gameMode == null
            || menu == null
            || SearchQueries.isBrowseQuery(whitelistQuery)) {
            return;
        }
        // Passes are capped at the menu's slot count, with at least one, so a 54-slot menu gets up
        // to 54 rounds; each round plans again from fresh slot contents because the earlier
        // quick-moves shift items around.
        int maxPasses = Math.max(1, menu.slots.size());
        for (int pass = 0; pass < maxPasses; pass++) {
            String before = snapshotKey(menu);
            List<Integer> slots = WhitelistMovePlanner.plannedSlotIndices(snapshotSlots(client, menu, whitelistQuery));
            if (slots.isEmpty()) {
                return;
            }
            for (int slotIndex : slots) {
                client.gameMode.handleContainerInput(menu.containerId, slotIndex, 0, ContainerInput.QUICK_MOVE, client.player);
            }
            // An identical key after a pass means the clicks had no effect, for example when the
            // target side is full, so further passes would only repeat the same plan.
            if (!WhitelistMovePlanner.changed(before, snapshotKey(menu))) {
                return;
            }
        }
    }

    /**
     * Dry run of apply with the same guard, minus the game mode, which is only needed to click;
     * true when the planner would pick at least one slot.
     */
    static boolean hasCleanupMoves(Minecraft client, AbstractContainerMenu menu, String whitelistQuery) {
        if (client == null
            || client.player == null
            || menu == null
            || SearchQueries.isBrowseQuery(whitelistQuery)) {
            return false;
        }
        return !WhitelistMovePlanner.plannedSlotIndices(snapshotSlots(client, menu, whitelistQuery)).isEmpty();
    }

    /**
     * fromPlayerInventory is handed to the planner to choose which side's matching slots get
     * quick-moved; the pass loop works as in apply.
     */
    static void moveMatching(Minecraft client, AbstractContainerMenu menu, boolean fromPlayerInventory) {
        if (client == null
            || client.player == null
            || client.gameMode == null
            || menu == null) {
            return;
        }
        int maxPasses = Math.max(1, menu.slots.size());
        for (int pass = 0; pass < maxPasses; pass++) {
            String before = snapshotKey(menu);
            List<Integer> slots = matchingSlotIndices(client, menu, fromPlayerInventory);
            if (slots.isEmpty()) {
                return;
            }
            for (int slotIndex : slots) {
                client.gameMode.handleContainerInput(menu.containerId, slotIndex, 0, ContainerInput.QUICK_MOVE, client.player);
            }
            if (!WhitelistMovePlanner.changed(before, snapshotKey(menu))) {
                return;
            }
        }
    }

    /**
     * Dry run of moveMatching for the same side flag.
     */
    static boolean hasMatchingSlots(Minecraft client, AbstractContainerMenu menu, boolean playerInventory) {
        if (client == null || client.player == null || menu == null) {
            return false;
        }
        return !matchingSlotIndices(client, menu, playerInventory).isEmpty();
    }

    /**
     * Won't start while the cursor holds an item, because the three-click swap relies on an empty
     * cursor.
     */
    static void sortByCreativeOrder(Minecraft client, AbstractContainerMenu menu) {
        if (client == null
            || client.player == null
            || client.gameMode == null
            || menu == null
            || !menu.getCarried().isEmpty()) {
            return;
        }
        // Every swap is planned once from the starting layout and then replayed in order.
        List<WhitelistMovePlanner.Swap> swaps = sortSwaps(client, menu);
        for (WhitelistMovePlanner.Swap swap : swaps) {
            // The first pickup click takes the first slot's stack, the second drops it into the
            // second slot and picks up what was there, and the third puts that stack into the
            // first slot.
            click(client, menu, swap.firstIndex());
            click(client, menu, swap.secondIndex());
            click(client, menu, swap.firstIndex());
            // A non-empty cursor means the swap did not end as a clean exchange, so later swaps
            // would act on a layout other than the one they were planned for; stop here.
            if (!menu.getCarried().isEmpty()) {
                return;
            }
        }
    }

    static boolean canSortByCreativeOrder(Minecraft client, AbstractContainerMenu menu) {
        return client != null
            && client.player != null
            && menu != null
            && menu.getCarried().isEmpty()
            && !sortSwaps(client, menu).isEmpty();
    }

    /**
     * Collects the menu indices whose slots the active search highlights and gives them to the
     * planner with the side flag, which turns them into the slots to quick-move.
     */
    private static List<Integer> matchingSlotIndices(Minecraft client, AbstractContainerMenu menu, boolean playerInventory) {
        Set<Integer> matchingSlots = new HashSet<>();
        for (int index = 0; index < menu.slots.size(); index++) {
            if (ContainerItemHighlighter.matchesActiveQuery(menu.slots.get(index))) {
                matchingSlots.add(index);
            }
        }
        return WhitelistMovePlanner.matchingSlotIndices(snapshotSlots(client, menu), playerInventory, matchingSlots);
    }

    /**
     * The planner gets a fresh snapshot plus the creative order map keyed by item id.
     */
    private static List<WhitelistMovePlanner.Swap> sortSwaps(Minecraft client, AbstractContainerMenu menu) {
        Map<String, Integer> creativeOrder = ItemStackSnapshot.creativeOrdersByItemId();
        return WhitelistMovePlanner.sortSwapsByCreativeOrder(snapshotSlots(client, menu), creativeOrder);
    }

    private static void click(Minecraft client, AbstractContainerMenu menu, int slotIndex) {
        client.gameMode.handleContainerInput(menu.containerId, slotIndex, 0, ContainerInput.PICKUP, client.player);
    }

    /**
     * Snapshot for the matching and sort paths, which have no whitelist query of their own.
     */
    private static List<WhitelistMovePlanner.SlotSnapshot> snapshotSlots(Minecraft client, AbstractContainerMenu menu) {
        return snapshotSlots(client, menu, "");
    }

    /**
     * One record for each menu slot, in menu order: index, whether the slot belongs to the
     * player's own inventory (an identity check on the container), emptiness, item id ("" when
     * empty) and whether the item meets the whitelist.
     */
    private static List<WhitelistMovePlanner.SlotSnapshot> snapshotSlots(Minecraft client, AbstractContainerMenu menu, String whitelistQuery) {
        List<WhitelistMovePlanner.SlotSnapshot> result = new ArrayList<>();
        SearchQueries.ParsedQuery parsedWhitelist = SearchQueries.parse(whitelistQuery);
        boolean hasWhitelist = !parsedWhitelist.isBrowse();
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            ItemStack stack = slot.getItem();
            // The whitelist test runs only when the query is not browse and the slot holds
            // something, so empty slots never build a remembered item and always count as not
            // matching.
            result.add(new WhitelistMovePlanner.SlotSnapshot(
                index,
                slot.container == client.player.getInventory(),
                stack.isEmpty(),
                stack.isEmpty() ? "" : itemId(stack),
                hasWhitelist
                    && !stack.isEmpty()
                    && ItemStackSnapshot.rememberedItem(stack, slot.getContainerSlot()).matches(parsedWhitelist)
            ));
        }
        return result;
    }

    /**
     * Builds "index:itemId@count;" for each slot, e.g. "0:minecraft:stone@64;1:;" for a full stone
     * slot followed by an empty one, so any change in item or count between passes changes the
     * key.
     */
    private static String snapshotKey(AbstractContainerMenu menu) {
        StringBuilder key = new StringBuilder();
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            ItemStack stack = slot.getItem();
            key.append(index).append(':');
            if (!stack.isEmpty()) {
                key.append(itemId(stack)).append('@').append(stack.getCount());
            }
            key.append(';');
        }
        return key.toString();
    }

    /**
     * The item's registry key as text in namespace:path form, such as "minecraft:stone".
     */
    static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }
}
