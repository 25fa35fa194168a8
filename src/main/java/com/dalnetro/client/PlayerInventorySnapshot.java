/*
 * Builds a RememberedContainer from the local player's inventory so it can be searched like a
 * stored container. Non-empty stacks from slot 0 through slot 40, or the inventory's last slot if
 * that comes first, become items that keep their slot index. The result is empty when the client,
 * player or level is missing.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class PlayerInventorySnapshot {
    /**
     * Highest slot index read, inclusive.
     */
    private static final int LAST_SEARCHABLE_SLOT = 40;

    private PlayerInventorySnapshot() {
    }

    static Optional<RememberedContainer> snapshot(Minecraft client, String worldKey) {
        if (client == null || client.player == null || client.level == null) {
            return Optional.empty();
        }

        Inventory inventory = client.player.getInventory();
        List<RememberedItem> items = new ArrayList<>();
        // Clamped to the inventory size, so a 36-slot inventory reads slots 0 to 35 and a larger
        // one stops at 40.
        int lastSlot = Math.min(LAST_SEARCHABLE_SLOT, inventory.getContainerSize() - 1);

        for (int slotIndex = 0; slotIndex <= lastSlot; slotIndex++) {
            ItemStack stack = inventory.getItem(slotIndex);
            if (!stack.isEmpty()) {
                items.add(ItemStackSnapshot.rememberedItem(stack, slotIndex));
            }
        }

        // Fixed coordinates 0, 0, 0 and type "player_inventory", stamped with the current time.
        return Optional.of(new RememberedContainer(
                worldKey,
                StorageKeys.dimensionKey(client),
                0,
                0,
                0,
                "player_inventory",
                System.currentTimeMillis(),
                items
        ));
    }
}
