// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main slots at (left, top), then the hotbar 58 pixels lower. */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    /** Adds rows of nine container slots at (8, 18), then the player inventory below. */
    protected void addChestLayout(Inventory inventory, Container container, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(containerSlot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    protected Slot containerSlot(Container container, int index, int x, int y) {
        return new Slot(container, index, x, y);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * Abstract in Minecraft, where each menu checks the player against its container; here every
     * menu stays valid.
     */
    public boolean stillValid(Player player) {
        return true;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** The carried stack goes back into the player's inventory (what does not fit is lost). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Minecraft puts it back with placeItemBackInInventory, which drops any remainder into
            // the world instead of losing it.
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Only QUICK_MOVE, PICKUP and THROW do anything in this stub; Minecraft also handles SWAP,
     * CLONE, QUICK_CRAFT and PICKUP_ALL.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_MOVE) {
            if (slotId < 0) {
                return;
            }
            Slot slot = slots.get(slotId);
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (input == ContainerInput.PICKUP) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    // The items just vanish here, while Minecraft drops them into the world
                    // through the player.
                    carried.shrink(button == 0 ? carried.getCount() : 1);
                }
            } else if (slotId >= 0) {
                pickup(slots.get(slotId), button);
            }
        } else if (input == ContainerInput.THROW && slotId >= 0 && carried.isEmpty()) {
            // Thrown items leave the menu; the stand-in level has no item entities to hold them.
            slots.get(slotId).remove(button == 0 ? 1 : slots.get(slotId).getItem().getCount());
        }
    }

    /** Button 0 takes or places the whole stack, button 1 takes half (rounded up) or places one. */
    private void pickup(Slot slot, int button) {
        // Skips the item-specific click handling Minecraft runs first, such as bundles use.
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(amount));
            }
        } else if (carried.isEmpty()) {
            carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int amount = Math.min(Math.min(button == 0 ? carried.getCount() : 1, room), carried.getCount());
                if (amount > 0) {
                    inSlot.grow(amount);
                    carried.shrink(amount);
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack previous = inSlot;
                slot.set(carried);
                carried = previous;
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** Merges into matching stacks in [start, end) first, then places into the first empty slot. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
                Slot slot = slots.get(reverse ? end - 1 - i : start + i);
                ItemStack present = slot.getItem();
                if (!present.isEmpty() && ItemStack.isSameItemSameComponents(stack, present)) {
                    int amount = Math.min(stack.getCount(), slot.getMaxStackSize(present) - present.getCount());
                    if (amount > 0) {
                        present.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
            Slot slot = slots.get(reverse ? end - 1 - i : start + i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** The quick move of the game's container menus: slots below containerSlots go to the player, the rest back in. */
    protected ItemStack quickMoveBetween(int index, int containerSlots) {
        return index < containerSlots
                ? quickMoveTo(index, containerSlots, slots.size(), true)
                : quickMoveTo(index, 0, containerSlots, false);
    }

    /** Moves the slot's stack into slots start..end, returning a copy of what it held, or EMPTY when nothing moved. */
    protected ItemStack quickMoveTo(int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (!moveItemStackTo(stack, start, end, reverse)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }
}
