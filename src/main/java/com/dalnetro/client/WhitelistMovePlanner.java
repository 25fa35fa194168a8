/*
 * Plans which slots to act on and in what order, without touching game state: callers pass
 * SlotSnapshot records describing each slot and get back slot indices or Swap pairs to carry out.
 * A null collection or map is treated as empty, so every method then returns an empty list.
 */
package com.dalnetro.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WhitelistMovePlanner {
    private WhitelistMovePlanner() {
    }

    /**
     * Returns container slots whose items fail the whitelist first, then player-inventory slots
     * whose items pass it, each group in input order; empty slots are skipped. For container slot
     * 0 (no match) and player slot 30 (match) the result is [0, 30]. The input is iterated twice,
     * so it must yield the same order both times.
     */
    static List<Integer> plannedSlotIndices(Collection<SlotSnapshot> slots) {
        List<Integer> result = new ArrayList<>();
        for (SlotSnapshot slot : slots == null ? List.<SlotSnapshot>of() : slots) {
            if (!slot.empty() && !slot.playerInventory() && !slot.whitelistMatch()) {
                result.add(slot.index());
            }
        }
        for (SlotSnapshot slot : slots == null ? List.<SlotSnapshot>of() : slots) {
            if (!slot.empty() && slot.playerInventory() && slot.whitelistMatch()) {
                result.add(slot.index());
            }
        }
        return result;
    }

    /**
     * String.valueOf maps null to "null", so two nulls compare as unchanged, and null also equals
     * the literal text "null".
     */
    static boolean changed(String before, String after) {
        return !String.valueOf(before).equals(String.valueOf(after));
    }

    static List<Integer> matchingSlotIndices(Collection<SlotSnapshot> slots, boolean playerInventory, Set<Integer> matchingSlots) {
        // Copied into a HashSet for fast contains checks; a null set means no slot matches and the
        // result is empty.
        Set<Integer> safeMatchingSlots = matchingSlots == null ? Set.<Integer>of() : new HashSet<Integer>(matchingSlots);
        List<Integer> result = new ArrayList<>();
        for (SlotSnapshot slot : slots == null ? List.<SlotSnapshot>of() : slots) {
            if (!slot.empty() && slot.playerInventory() == playerInventory && safeMatchingSlots.contains(slot.index())) {
                result.add(slot.index());
            }
        }
        return result;
    }

    /**
     * Computes swaps that pack the non-empty container items into the leading container positions,
     * ordered by creative rank. Items without a rank sort after ranked ones, and ties sort by id.
     * With ranks A=0 and B=1 and current [B, empty, A], the plan is swap(slot0, slot2), giving [A,
     * empty, B], then swap(slot1, slot2), giving [A, B, empty].
     */
    static List<Swap> sortSwapsByCreativeOrder(Collection<SlotSnapshot> slots, Map<String, Integer> creativeOrder) {
        Map<String, Integer> safeCreativeOrder = creativeOrder == null ? Map.<String, Integer>of() : creativeOrder;
        List<SlotSnapshot> containerSlots = new ArrayList<>();
        List<String> current = new ArrayList<>();
        List<String> desired = new ArrayList<>();
        for (SlotSnapshot slot : slots == null ? List.<SlotSnapshot>of() : slots) {
            if (slot.playerInventory()) {
                continue;
            }
            containerSlots.add(slot);
            // Empty slots are stored as "" so positions in current stay aligned with
            // containerSlots.
            current.add(slot.empty() ? "" : slot.itemId());
            if (!slot.empty()) {
                desired.add(slot.itemId());
            }
        }
        desired.sort(Comparator.comparingInt((String itemId) -> safeCreativeOrder.getOrDefault(itemId, Integer.MAX_VALUE))
                .thenComparing(itemId -> itemId));

        List<Swap> result = new ArrayList<>();
        for (int index = 0; index < desired.size(); index++) {
            String wanted = desired.get(index);
            if (wanted.equals(current.get(index))) {
                continue;
            }
            int source = -1;
            for (int candidate = index + 1; candidate < current.size(); candidate++) {
                if (wanted.equals(current.get(candidate))) {
                    source = candidate;
                    break;
                }
            }
            if (source < 0) {
                continue;
            }
            result.add(new Swap(containerSlots.get(index).index(), containerSlots.get(source).index()));
            // Mirrors the swap in current so later searches see where each item now sits.
            current.set(source, current.get(index));
            current.set(index, wanted);
        }
        return result;
    }

    /**
     * The four-argument constructor defaults whitelistMatch to false.
     */
    record SlotSnapshot(int index, boolean playerInventory, boolean empty, String itemId, boolean whitelistMatch) {
        SlotSnapshot(int index, boolean playerInventory, boolean empty, String itemId) {
            this(index, playerInventory, empty, itemId, false);
        }
    }

    /**
     * Holds slot indices taken from SlotSnapshot.index, not positions in the input list.
     */
    record Swap(int firstIndex, int secondIndex) {
    }
}
