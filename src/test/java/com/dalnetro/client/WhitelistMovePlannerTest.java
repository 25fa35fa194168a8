/*
 * Checks WhitelistMovePlanner over slot snapshots given as index, a side flag (true for inventory
 * slots in these tests), an empty flag, an item id and an optional accepted flag. The planner
 * lists moves out of the container before moves in, picks matching slots from one side, and plans
 * swaps that sort container slots into a given item order.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnetro.client.WhitelistMovePlanner.SlotSnapshot;
import com.dalnetro.client.WhitelistMovePlanner.Swap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class WhitelistMovePlannerTest {
    /**
     * Builds a container-side slot, which is empty when no id is given.
     */
    private static SlotSnapshot box(int index, String itemId) {
        return new SlotSnapshot(index, false, itemId == null, itemId);
    }

    @Test
    void planMovesRejectedContainerItemsOutBeforeAcceptedInventoryItemsIn() {
        List<SlotSnapshot> slots = List.of(
            new SlotSnapshot(30, true, false, "minecraft:diamond", true),
            new SlotSnapshot(31, true, false, "minecraft:dirt", false),
            new SlotSnapshot(0, false, false, "minecraft:diamond", true),
            new SlotSnapshot(1, false, false, "minecraft:dirt", false),
            new SlotSnapshot(2, false, true, "minecraft:air", false),
            new SlotSnapshot(32, true, true, "minecraft:air", true));
        // Container slot 1 holds a rejected item and comes first; inventory slot 30 holds an
        // accepted one. Accepted container items, rejected inventory items and empty slots stay
        // put, even slot 32, which is empty but flagged accepted.
        assertEquals(List.of(1, 30), WhitelistMovePlanner.plannedSlotIndices(slots));
    }

    @Test
    void matchingSlotsAreTakenFromTheChosenSideOnly() {
        List<SlotSnapshot> slots = List.of(box(0, "minecraft:dirt"), box(1, null), new SlotSnapshot(2, true, false, "minecraft:dirt"), box(3, "minecraft:dirt"));
        // The empty slot 1 and the other-side slot 2 are left out.
        assertEquals(List.of(0, 3), WhitelistMovePlanner.matchingSlotIndices(slots, false, Set.of(0, 1, 2, 3)));
        assertEquals(List.of(2), WhitelistMovePlanner.matchingSlotIndices(slots, true, Set.of(0, 1, 2, 3)));
    }

    @Test
    void creativeSortPacksContainerItemsForwardUsingSlotIndices() {
        List<SlotSnapshot> slots = List.of(box(10, "b"), new SlotSnapshot(50, true, false, "a"), box(11, null), box(12, "a"));
        // The target over slots 10..12 is a, b, empty. Swapping 10 with 12 puts a first, then
        // swapping 11 with 12 moves b up; slot 50 is on the other side.
        assertEquals(List.of(new Swap(10, 12), new Swap(11, 12)), WhitelistMovePlanner.sortSwapsByCreativeOrder(slots, Map.of("a", 1, "b", 2)));
    }

    @Test
    void creativeSortPutsUnknownItemsLastOrderedById() {
        List<SlotSnapshot> slots = List.of(box(0, "z"), box(1, "y"), box(2, "k"));
        // k has an order while y and z do not and follow by id. Reaching k, y, z takes one swap of
        // 0 and 2, and an already ordered list needs none.
        assertEquals(List.of(new Swap(0, 2)), WhitelistMovePlanner.sortSwapsByCreativeOrder(slots, Map.of("k", 5)));
        assertEquals(List.of(), WhitelistMovePlanner.sortSwapsByCreativeOrder(List.of(box(0, "a"), box(1, "b")), Map.of("a", 1, "b", 2)));
    }

    @Test
    void changedTreatsNullLikeItsText() {
        assertTrue(WhitelistMovePlanner.changed("a", "b"));
        assertFalse(WhitelistMovePlanner.changed(null, "null"));
    }
}
