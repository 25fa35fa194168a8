// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu, numbered as in the game: 0 crafting result, 1-4 crafting grid (plain slots, no recipes),
 * 5-8 armour head to feet, 9-35 main inventory, 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.active = active;
        SimpleContainer crafting = new SimpleContainer(5);
        addSlot(new Slot(crafting, 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(crafting, i + 1, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Grid, armour and offhand go to the main inventory and hotbar; main and hotbar swap between each other. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 9 || index == 45) {
            return quickMoveTo(index, 9, 45, false);
        }
        return index < 36 ? quickMoveTo(index, 36, 45, false) : quickMoveTo(index, 9, 36, false);
    }
}
