// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        addChestLayout(playerInventory, container, 3);
    }

    /** Shulker boxes do not go inside shulker boxes. */
    @Override
    protected Slot containerSlot(Container container, int index, int x, int y) {
        return new Slot(container, index, x, y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Refuses only shulker box block items; the game's slot asks the item whether it
                // fits inside containers.
                return !(stack.getItem().getBlock() instanceof ShulkerBoxBlock);
            }
        };
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveBetween(index, 27);
    }
}
