// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

// A container panel of imageWidth x imageHeight centred on the screen; slot positions are relative to it.
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final int imageWidth;
    protected final int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        // The player inventory argument is ignored and the label is a fixed literal, while the
        // game uses the inventory's display name.
        this.playerInventoryTitle = Component.literal("Inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractContents(graphics, mouseX, mouseY, delta);
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.item(carried, mouseX - 8, mouseY - 8);
            graphics.itemDecorations(font, carried, mouseX - 8, mouseY - 8);
        } else if (hoveredSlot != null && !hoveredSlot.getItem().isEmpty()) {
            // Only the hover name is shown, whereas the game's tooltip lists every tooltip line of
            // the item.
            graphics.setComponentTooltipForNextFrame(font, List.of(hoveredSlot.getItem().getHoverName()), mouseX, mouseY);
        }
    }

    // The panel, the widgets, then the slots and labels in panel coordinates.
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // A flat grey fill replaces the textured background that each game container screen draws
        // for itself.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        hoveredSlot = null;
        graphics.translate(leftPos, topPos);
        for (Slot slot : menu.slots) {
            extractSlot(graphics, slot, mouseX, mouseY);
            if (isHovering(slot, mouseX, mouseY)) {
                hoveredSlot = slot;
                graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x80FFFFFF);
            }
        }
        graphics.text(font, title, 8, 6, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, 8, imageHeight - 94, 0xFF404040, false);
        graphics.translate(-leftPos, -topPos);
    }

    public void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        graphics.item(slot.getItem(), slot.x, slot.y);
        graphics.itemDecorations(font, slot.getItem(), slot.x, slot.y);
    }

    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    // Widgets first; then a left or right click on a slot picks up or places (Shift: quick move).
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (event.button() > 1) {
            return false;
        }
        // Only single pickups and Shift quick moves are sent; the game also handles double-click
        // collecting, dragging a stack across several slots and the middle button.
        for (Slot slot : menu.slots) {
            if (isHovering(slot, event.x(), event.y())) {
                ContainerInput input = event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
                minecraft.gameMode.handleContainerInput(menu.containerId, slot.index, event.button(), input, minecraft.player);
                return true;
            }
        }
        // A click outside the panel throws the carried stack away.
        if (hasClickedOutside(event.x(), event.y(), leftPos, topPos) && !menu.getCarried().isEmpty()) {
            minecraft.gameMode.handleContainerInput(menu.containerId, -999, event.button(), ContainerInput.PICKUP, minecraft.player);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        // The drop key throws one item of the hovered slot away (Ctrl: the whole stack).
        if (hoveredSlot != null && hoveredSlot.hasItem() && minecraft.options.keyDrop.matches(event)) {
            minecraft.gameMode.handleContainerInput(menu.containerId, hoveredSlot.index, event.hasControlDown() ? 1 : 0, ContainerInput.THROW, minecraft.player);
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
