/*
 * Adds a search strip above supported container screens and a column of action buttons to their
 * right; the supported screens are the player inventory and chest, shulker box, hopper and
 * dispenser menus. Widgets are built at the end of init, and dalnetro$syncInlineSearchStrip
 * repositions them and sets their visibility and enabled state before each render and after search
 * edits, using state read from DalneTroClient. The search text is pushed to the shared query on
 * every change. Key and mouse hooks keep keystrokes inside the focused box and drop focus on
 * clicks outside the screen. The slot hook draws highlights using the whitelist query cached by
 * the sync step.
 */
package com.dalnetro.client.mixin;

import com.dalnetro.client.ContainerItemHighlighter;
import com.dalnetro.client.DalneTroClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
abstract class AbstractContainerScreenMixin<T extends AbstractContainerMenu> extends Screen {
    /**
     * Strip and button height; SEARCH_GAP spaces the strip from the screen top and separates the
     * strip widgets and the stacked action buttons.
     */
    @Unique
    private static final int DALNETRO_SEARCH_HEIGHT = 20;
    @Unique
    private static final int DALNETRO_SEARCH_GAP = 4;
    @Unique
    private static final int DALNETRO_CLEAR_BUTTON_WIDTH = 18;
    @Unique
    private static final int DALNETRO_WHITELIST_BUTTON_WIDTH = 20;
    @Unique
    private static final int DALNETRO_SORT_BUTTON_WIDTH = 20;
    @Unique
    private static final int DALNETRO_MOVE_BUTTON_WIDTH = 20;
    @Unique
    private static final int DALNETRO_FULL_SEARCH_BUTTON_WIDTH = 20;
    /**
     * Floor for the search box width, applied even when the computed space is smaller.
     */
    @Unique
    private static final int DALNETRO_MIN_SEARCH_BOX_WIDTH = 40;
    @Unique
    private static final int DALNETRO_SEARCH_BOX_MAX_LENGTH = 2048;
    /**
     * Lowest y the strip may take when the screen sits near the top of the window.
     */
    @Unique
    private static final int DALNETRO_TOP_MARGIN = 4;

    @Shadow
    protected int leftPos;
    @Shadow
    protected int topPos;
    @Shadow
    @Final
    protected int imageWidth;
    @Shadow
    @Final
    protected T menu;

    /**
     * Used by the mouse hook to tell whether a click landed outside the screen rectangle.
     */
    @Shadow
    protected abstract boolean hasClickedOutside(double mouseX, double mouseY, int left, int top);

    /**
     * Every widget field is null on unsupported screens; each handler checks for null before using
     * them.
     */
    @Unique
    private EditBox dalnetro$inlineSearchBox;
    @Unique
    private Button dalnetro$clearSearchButton;
    @Unique
    private Button dalnetro$moveUpButton;
    @Unique
    private Button dalnetro$moveDownButton;
    @Unique
    private Button dalnetro$whitelistButton;
    @Unique
    private Button dalnetro$sortButton;
    @Unique
    private Button dalnetro$whitelistSearchButton;
    @Unique
    private Button dalnetro$containerCardButton;
    @Unique
    private Button dalnetro$fullSearchButton;
    /**
     * Set by the sync step and read by the per-slot highlight; it is empty unless the menu
     * supports whitelists and a container scope is active.
     */
    @Unique
    private String dalnetro$activeWhitelistQuery = "";

    protected AbstractContainerScreenMixin(Component title) {
        super(title);
    }

    /**
     * Runs at the end of every init call, so all widget fields are reassigned whenever the screen
     * initializes again.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void dalnetro$initInlineSearch(CallbackInfo callback) {
        if (!dalnetro$supportsInlineSearch()) {
            // Nulling the fields turns the key, mouse and sync hooks into no-ops for this screen.
            dalnetro$inlineSearchBox = null;
            dalnetro$clearSearchButton = null;
            dalnetro$moveUpButton = null;
            dalnetro$moveDownButton = null;
            dalnetro$whitelistButton = null;
            dalnetro$sortButton = null;
            dalnetro$whitelistSearchButton = null;
            dalnetro$containerCardButton = null;
            dalnetro$fullSearchButton = null;
            return;
        }

        // The bounds given here are provisional; the sync step moves every widget, so stacking all
        // the action buttons at one spot for now does no harm.
        int stripY = dalnetro$stripY();
        dalnetro$containerCardButton = Button.builder(Component.translatable("screen.dalnetro.inline_container_card"), button ->
                        DalneTroClient.openActiveContainerCardFromCurrentContext(Minecraft.getInstance()))
                .bounds(leftPos + imageWidth + DALNETRO_SEARCH_GAP, stripY, DALNETRO_FULL_SEARCH_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.inline_container_card.tooltip")))
                .build();
        addRenderableWidget(dalnetro$containerCardButton);
        dalnetro$fullSearchButton = Button.builder(Component.translatable("screen.dalnetro.inline_full_search"), button ->
                        DalneTroClient.openSearchScreenFromCurrentContext(Minecraft.getInstance()))
                .bounds(leftPos + imageWidth - DALNETRO_FULL_SEARCH_BUTTON_WIDTH, stripY, DALNETRO_FULL_SEARCH_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.inline_full_search.tooltip")))
                .build();
        addRenderableWidget(dalnetro$fullSearchButton);
        dalnetro$moveDownButton = Button.builder(Component.literal("↓"), button ->
                        DalneTroClient.moveMatchingContainerItems(Minecraft.getInstance(), menu, false))
                .bounds(leftPos + imageWidth + DALNETRO_SEARCH_GAP, stripY, DALNETRO_MOVE_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.move_down.tooltip")))
                .build();
        addRenderableWidget(dalnetro$moveDownButton);
        dalnetro$moveUpButton = Button.builder(Component.literal("↑"), button ->
                        DalneTroClient.moveMatchingContainerItems(Minecraft.getInstance(), menu, true))
                .bounds(leftPos + imageWidth + DALNETRO_SEARCH_GAP, stripY, DALNETRO_MOVE_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.move_up.tooltip")))
                .build();
        addRenderableWidget(dalnetro$moveUpButton);
        dalnetro$whitelistButton = Button.builder(Component.literal("±"), button ->
                        DalneTroClient.applyActiveContainerWhitelist(Minecraft.getInstance(), menu))
                .bounds(leftPos + imageWidth + DALNETRO_SEARCH_GAP, stripY, DALNETRO_WHITELIST_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.container_whitelist.tooltip")))
                .build();
        addRenderableWidget(dalnetro$whitelistButton);
        dalnetro$sortButton = Button.builder(Component.literal("⁂"), button ->
                        DalneTroClient.sortContainerItemsByCreativeOrder(Minecraft.getInstance(), menu))
                .bounds(leftPos + imageWidth + DALNETRO_SEARCH_GAP, stripY, DALNETRO_SORT_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.sort_creative.tooltip")))
                .build();
        addRenderableWidget(dalnetro$sortButton);
        dalnetro$whitelistSearchButton = Button.builder(Component.literal("☰"), button ->
                        dalnetro$copyWhitelistSearchQuery())
                .bounds(leftPos + imageWidth + DALNETRO_SEARCH_GAP, stripY, DALNETRO_WHITELIST_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.inline_whitelist_search.tooltip")))
                .build();
        addRenderableWidget(dalnetro$whitelistSearchButton);
        // Clears the text, empties the shared query, then reselects and relays out so the clear
        // button hides again.
        dalnetro$clearSearchButton = Button.builder(Component.literal("x"), button -> {
                    dalnetro$inlineSearchBox.setValue("");
                    DalneTroClient.updateSharedSearchQuery("");
                    dalnetro$selectInlineSearchText();
                    dalnetro$syncInlineSearchStrip();
                })
                .bounds(leftPos, stripY, DALNETRO_CLEAR_BUTTON_WIDTH, DALNETRO_SEARCH_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.dalnetro.clear_search")))
                .build();
        addRenderableWidget(dalnetro$clearSearchButton);
        dalnetro$inlineSearchBox = new EditBox(
                font,
                leftPos,
                stripY,
                DALNETRO_MIN_SEARCH_BOX_WIDTH,
                DALNETRO_SEARCH_HEIGHT,
                Component.translatable("screen.dalnetro.search_box")
        );
        dalnetro$inlineSearchBox.setMaxLength(DALNETRO_SEARCH_BOX_MAX_LENGTH);
        dalnetro$inlineSearchBox.setHint(Component.translatable("screen.dalnetro.search_box"));
        // The box is seeded from the shared query and its value is pushed back, because
        // setMaxLength above can truncate a longer query. The responder is set afterwards, so
        // seeding does not fire it.
        dalnetro$inlineSearchBox.setValue(DalneTroClient.currentSearchQuery());
        DalneTroClient.updateSharedSearchQuery(dalnetro$inlineSearchBox.getValue());
        dalnetro$inlineSearchBox.setResponder(query -> {
            DalneTroClient.updateSharedSearchQuery(query);
            dalnetro$syncInlineSearchStrip();
        });
        addRenderableWidget(dalnetro$inlineSearchBox);
        // The box starts unfocused with its whole text selected, so the first key typed after
        // focusing replaces the old query.
        dalnetro$syncInlineSearchStrip();
        dalnetro$selectInlineSearchText();
        dalnetro$unfocusInlineSearchBox();
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void dalnetro$handleInlineSearchKeyPress(KeyEvent event, CallbackInfoReturnable<Boolean> callback) {
        if (dalnetro$inlineSearchBox == null) {
            return;
        }
        if (!dalnetro$inlineSearchBox.isFocused()) {
            if (event.key() == 259) {
                dalnetro$focusInlineSearchBox();
                dalnetro$inlineSearchBox.keyPressed(event);
                callback.setReturnValue(true);
            }
            return;
        }
        // While the box has focus, every key but Escape goes to the box alone, so typing the
        // inventory key, a digit or the drop key does not close the screen or act on a slot.
        if (event.key() != 256) {
            dalnetro$inlineSearchBox.keyPressed(event);
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void dalnetro$handleInlineSearchMouseClick(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> callback) {
        if (dalnetro$inlineSearchBox == null || !dalnetro$inlineSearchBox.isFocused()) {
            return;
        }
        if (dalnetro$isOverInlineSearchStrip(event.x(), event.y())) {
            return;
        }
        if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) {
            dalnetro$unfocusInlineSearchBox();
        }
    }

    /**
     * Syncing before each frame keeps the layout and enabled states in step with DalneTroClient
     * state that can change without any input on this screen.
     */
    @Inject(method = "extractContents", at = @At("HEAD"))
    private void dalnetro$syncInlineSearchBeforeRender(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta,
            CallbackInfo callback
    ) {
        dalnetro$syncInlineSearchStrip();
    }

    /**
     * Passes !containerSlot as the last argument, so on the plain inventory screen, or when no
     * player is known, slots are classified as described at dalnetro$isContainerSlot.
     */
    @Inject(method = "extractSlot", at = @At("HEAD"))
    private void dalnetro$highlightMatchingSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo callback) {
        if (!dalnetro$supportsInlineSearch()) {
            return;
        }
        boolean containerSlot = dalnetro$isContainerSlot(slot);
        ContainerItemHighlighter.renderSlotHighlight(graphics, slot, dalnetro$activeWhitelistQuery, !containerSlot);
    }

    @Unique
    private boolean dalnetro$supportsInlineSearch() {
        // Widened to Object because the compiler rejects instanceof between this mixin class and
        // InventoryScreen, which are unrelated at compile time; at runtime this is the target
        // screen.
        Object screen = this;
        return screen instanceof InventoryScreen
                || menu instanceof InventoryMenu
                || dalnetro$supportsContainerWhitelist();
    }

    @Unique
    private boolean dalnetro$supportsContainerWhitelist() {
        return menu instanceof ChestMenu
                || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu
                || menu instanceof DispenserMenu;
    }

    /**
     * Returns early unless all nine widgets exist. The strip runs from leftPos, with the
     * full-search button flush to the screen's right edge and the clear button left of it. The
     * action column starts at the screen's right edge plus the gap and at topPos, and each visible
     * button pushes the next one down by 24. With topPos 100 and a hidden card button, the buttons
     * sit at 100, 124, 148, 172 and 196.
     */
    @Unique
    private void dalnetro$syncInlineSearchStrip() {
        if (dalnetro$inlineSearchBox == null
                || dalnetro$clearSearchButton == null
                || dalnetro$moveUpButton == null
                || dalnetro$moveDownButton == null
                || dalnetro$whitelistButton == null
                || dalnetro$sortButton == null
                || dalnetro$whitelistSearchButton == null
                || dalnetro$containerCardButton == null
                || dalnetro$fullSearchButton == null) {
            return;
        }

        int stripY = dalnetro$stripY();
        int rightX = leftPos + imageWidth;
        int fullSearchX = rightX - DALNETRO_FULL_SEARCH_BUTTON_WIDTH;
        int actionX = rightX + DALNETRO_SEARCH_GAP;
        int actionY = topPos;
        int actionStep = DALNETRO_SEARCH_HEIGHT + DALNETRO_SEARCH_GAP;
        boolean supportsWhitelist = dalnetro$supportsContainerWhitelist();
        boolean hasActiveContainerScope = DalneTroClient.activeContainerScope().isPresent();
        boolean canOpenContainerCard = supportsWhitelist && hasActiveContainerScope;
        // Without an active container scope the cached query becomes empty, which also disables
        // the whitelist button below.
        dalnetro$activeWhitelistQuery = supportsWhitelist && hasActiveContainerScope
                ? DalneTroClient.activeContainerWhitelistQuery()
                : "";
        boolean canApplyWhitelist = supportsWhitelist
                && !dalnetro$activeWhitelistQuery.isEmpty()
                && DalneTroClient.canApplyActiveContainerWhitelist(Minecraft.getInstance(), menu);
        boolean canMoveDown = supportsWhitelist && DalneTroClient.hasMatchingContainerItems(Minecraft.getInstance(), menu, false);
        boolean canMoveUp = supportsWhitelist && DalneTroClient.hasMatchingContainerItems(Minecraft.getInstance(), menu, true);
        boolean canSort = supportsWhitelist && DalneTroClient.canSortContainerItemsByCreativeOrder(Minecraft.getInstance(), menu);
        // Fetched even on unsupported menus; canCopyWhitelistSearch gates it and is false when the
        // box already holds that text, since copying would change nothing.
        String whitelistSearchQuery = DalneTroClient.activeContainerWhitelistSearchQuery(Minecraft.getInstance(), menu);
        boolean canCopyWhitelistSearch = supportsWhitelist
                && !whitelistSearchQuery.isEmpty()
                && !whitelistSearchQuery.equals(dalnetro$inlineSearchBox.getValue());
        // With leftPos 50 and imageWidth 176, fullSearchX is 206 and clearX is 184, so the box is
        // 130 wide with text (right edge 180) and 152 wide when empty (right edge 202).
        int clearX = fullSearchX - DALNETRO_SEARCH_GAP - DALNETRO_CLEAR_BUTTON_WIDTH;
        boolean hasQuery = !dalnetro$inlineSearchBox.getValue().isEmpty();
        int searchRight = hasQuery ? clearX - DALNETRO_SEARCH_GAP : fullSearchX - DALNETRO_SEARCH_GAP;
        int searchWidth = Math.max(DALNETRO_MIN_SEARCH_BOX_WIDTH, searchRight - leftPos);

        dalnetro$inlineSearchBox.setX(leftPos);
        dalnetro$inlineSearchBox.setY(stripY);
        dalnetro$inlineSearchBox.setWidth(searchWidth);

        dalnetro$clearSearchButton.setX(clearX);
        dalnetro$clearSearchButton.setY(stripY);
        // The clear button is still positioned while hidden, so it appears in place once text is
        // entered.
        dalnetro$clearSearchButton.visible = hasQuery;

        dalnetro$containerCardButton.setX(actionX);
        dalnetro$containerCardButton.setY(actionY);
        // When there is no active scope, the card button is hidden and the column starts with the
        // next button at topPos.
        dalnetro$containerCardButton.visible = canOpenContainerCard;
        dalnetro$containerCardButton.active = canOpenContainerCard;
        if (dalnetro$containerCardButton.visible) {
            actionY += actionStep;
        }

        dalnetro$whitelistSearchButton.setX(actionX);
        dalnetro$whitelistSearchButton.setY(actionY);
        dalnetro$whitelistSearchButton.setWidth(DALNETRO_WHITELIST_BUTTON_WIDTH);
        dalnetro$whitelistSearchButton.setHeight(DALNETRO_SEARCH_HEIGHT);
        // Each button below is shown on every whitelist-capable menu but enabled only when its
        // action applies, so the column keeps a stable shape.
        dalnetro$whitelistSearchButton.visible = supportsWhitelist;
        dalnetro$whitelistSearchButton.active = canCopyWhitelistSearch;
        if (dalnetro$whitelistSearchButton.visible) {
            actionY += actionStep;
        }

        dalnetro$whitelistButton.setX(actionX);
        dalnetro$whitelistButton.setY(actionY);
        dalnetro$whitelistButton.setWidth(DALNETRO_WHITELIST_BUTTON_WIDTH);
        dalnetro$whitelistButton.setHeight(DALNETRO_SEARCH_HEIGHT);
        dalnetro$whitelistButton.visible = supportsWhitelist;
        dalnetro$whitelistButton.active = canApplyWhitelist;
        if (dalnetro$whitelistButton.visible) {
            actionY += actionStep;
        }

        dalnetro$sortButton.setX(actionX);
        dalnetro$sortButton.setY(actionY);
        dalnetro$sortButton.setWidth(DALNETRO_SORT_BUTTON_WIDTH);
        dalnetro$sortButton.setHeight(DALNETRO_SEARCH_HEIGHT);
        dalnetro$sortButton.visible = supportsWhitelist;
        dalnetro$sortButton.active = canSort;
        if (dalnetro$sortButton.visible) {
            actionY += actionStep;
        }

        dalnetro$moveUpButton.setX(actionX);
        dalnetro$moveUpButton.setY(actionY);
        dalnetro$moveUpButton.setWidth(DALNETRO_MOVE_BUTTON_WIDTH);
        dalnetro$moveUpButton.setHeight(DALNETRO_SEARCH_HEIGHT);
        dalnetro$moveUpButton.visible = supportsWhitelist;
        dalnetro$moveUpButton.active = canMoveUp;
        if (dalnetro$moveUpButton.visible) {
            actionY += actionStep;
        }

        dalnetro$moveDownButton.setX(actionX);
        dalnetro$moveDownButton.setY(actionY);
        dalnetro$moveDownButton.setWidth(DALNETRO_MOVE_BUTTON_WIDTH);
        dalnetro$moveDownButton.setHeight(DALNETRO_SEARCH_HEIGHT);
        dalnetro$moveDownButton.visible = supportsWhitelist;
        dalnetro$moveDownButton.active = canMoveDown;
        // The full-search button stays on the strip rather than in the action column.
        dalnetro$fullSearchButton.setX(fullSearchX);
        dalnetro$fullSearchButton.setY(stripY);
    }

    /**
     * Rechecks the same conditions as canCopyWhitelistSearch, so a click becomes a no-op if state
     * changed since the last sync.
     */
    @Unique
    private void dalnetro$copyWhitelistSearchQuery() {
        String query = DalneTroClient.activeContainerWhitelistSearchQuery(Minecraft.getInstance(), menu);
        if (query.isEmpty() || query.equals(dalnetro$inlineSearchBox.getValue())) {
            return;
        }
        dalnetro$inlineSearchBox.setValue(query);
        DalneTroClient.updateSharedSearchQuery(query);
        dalnetro$selectInlineSearchText();
        dalnetro$syncInlineSearchStrip();
    }

    @Unique
    private int dalnetro$stripY() {
        // Places the strip one gap above the screen, clamped to the top margin: topPos 100 gives
        // 76, while topPos 10 gives -14, which is clamped to 4, so the strip may overlap the
        // screen top.
        return Math.max(DALNETRO_TOP_MARGIN, topPos - DALNETRO_SEARCH_HEIGHT - DALNETRO_SEARCH_GAP);
    }

    @Unique
    private void dalnetro$focusInlineSearchBox() {
        setFocused(dalnetro$inlineSearchBox);
    }

    /**
     * If the screen's focus is the box, clearing the screen focus also clears the box's flag;
     * otherwise only the box's own flag is reset. The text is then reselected.
     */
    @Unique
    private void dalnetro$unfocusInlineSearchBox() {
        if (getFocused() == dalnetro$inlineSearchBox) {
            setFocused(null);
        } else {
            dalnetro$inlineSearchBox.setFocused(false);
        }
        dalnetro$selectInlineSearchText();
    }

    /**
     * Puts the cursor at 0 and the highlight at the end, selecting the whole text.
     */
    @Unique
    private void dalnetro$selectInlineSearchText() {
        if (dalnetro$inlineSearchBox == null) {
            return;
        }
        dalnetro$inlineSearchBox.setCursorPosition(0);
        dalnetro$inlineSearchBox.setHighlightPos(dalnetro$inlineSearchBox.getValue().length());
    }

    @Unique
    private boolean dalnetro$isOverInlineSearchStrip(double mouseX, double mouseY) {
        return dalnetro$isOverWidget(dalnetro$inlineSearchBox, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$clearSearchButton, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$moveUpButton, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$moveDownButton, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$whitelistButton, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$sortButton, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$whitelistSearchButton, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$containerCardButton, mouseX, mouseY)
                || dalnetro$isOverWidget(dalnetro$fullSearchButton, mouseX, mouseY);
    }

    @Unique
    private boolean dalnetro$isContainerSlot(Slot slot) {
        // When the client or player is unknown, every slot of a whitelist-capable menu counts as a
        // container slot; slots belonging to the player's inventory never do.
        return dalnetro$supportsContainerWhitelist()
                && (minecraft == null || minecraft.player == null || slot.container != minecraft.player.getInventory());
    }

    @Unique
    private boolean dalnetro$isOverWidget(Button button, double mouseX, double mouseY) {
        // Hidden buttons do not count, so a click where the hidden clear or card button sits is
        // judged by hasClickedOutside.
        return button != null && button.visible && dalnetro$isInside(button.getX(), button.getY(), button.getWidth(), button.getHeight(), mouseX, mouseY);
    }

    @Unique
    private boolean dalnetro$isOverWidget(EditBox editBox, double mouseX, double mouseY) {
        return editBox != null && editBox.isVisible() && dalnetro$isInside(editBox.getX(), editBox.getY(), editBox.getWidth(), editBox.getHeight(), mouseX, mouseY);
    }

    @Unique
    private boolean dalnetro$isInside(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Half-open bounds: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
