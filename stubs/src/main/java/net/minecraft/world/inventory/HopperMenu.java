// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        // Unlike Minecraft, no container size check or startOpen call.
        for (int i = 0; i < 5; i++) {
            addSlot(new Slot(container, i, 44 + i * 18, 20));
        }
        addStandardInventorySlots(playerInventory, 8, 51);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveBetween(index, 5);
    }
}
