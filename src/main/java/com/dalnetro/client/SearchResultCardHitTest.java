/*
 * Maps a mouse position to whatever lies under it in a vertically scrolled list of result cards.
 * Cards are stacked downward from listTop minus scrollOffset with cardGap between them, and a
 * point counts only inside the list's horizontal span and its visible vertical band. targetAt
 * walks the Card list once and resolves the collapse, forget and whitelist header buttons in that
 * order, then an occupied grid slot, falling back to the card itself. The remaining methods repeat
 * the same layout arithmetic from plain height lists, each answering one narrower question: which
 * card, whether a given header button, which occupied slot, or which whitelist entry.
 */
package com.dalnetro.client;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

final class SearchResultCardHitTest {
    private SearchResultCardHitTest() {
    }

    /**
     * All bounds are half-open, with fractional mouse positions compared against integer edges.
     * Example: listTop 20, scrollOffset 30 and heights 40 and 50 with gap 4 place card 0 at -10 to
     * 30 and card 1 at 34 to 84. mouseY 32 falls in the gap and gives empty.
     */
    static Optional<Target> targetAt(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int listTop,
            int listBottom,
            int scrollOffset,
            List<Card> cards,
            int cardGap,
            int cardHeaderHeight,
            int slotSize,
            int collapseButtonSize,
            int collapseButtonRightPadding,
            int collapseButtonTopPadding,
            int forgetButtonWidth,
            int forgetButtonHeight,
            int forgetButtonRightPadding,
            int forgetButtonTopPadding,
            int whitelistButtonWidth,
            int whitelistButtonHeight,
            int whitelistButtonRightPadding,
            int whitelistButtonTopPadding
    ) {
        // Rejecting points outside the list first means parts of cards scrolled above listTop or
        // below listBottom can never be hit.
        if (mouseX < cardX
                || mouseX >= cardX + cardWidth
                || mouseY < listTop
                || mouseY >= listBottom) {
            return Optional.empty();
        }

        int cardY = listTop - scrollOffset;
        for (int index = 0; index < cards.size(); index++) {
            Card card = cards.get(index);
            if (mouseY >= cardY && mouseY < cardY + card.height()) {
                return targetInCard(
                        mouseX,
                        mouseY,
                        cardX,
                        cardWidth,
                        cardY,
                        index,
                        card,
                        cardHeaderHeight,
                        slotSize,
                        collapseButtonSize,
                        collapseButtonRightPadding,
                        collapseButtonTopPadding,
                        forgetButtonWidth,
                        forgetButtonHeight,
                        forgetButtonRightPadding,
                        forgetButtonTopPadding,
                        whitelistButtonWidth,
                        whitelistButtonHeight,
                        whitelistButtonRightPadding,
                        whitelistButtonTopPadding
                );
            }
            // Each card's top is the previous top plus that card's height and the gap, matching
            // the layout used by the other lookups.
            cardY += card.height() + cardGap;
        }
        return Optional.empty();
    }

    /**
     * Checks run in priority order, so where header buttons overlap each other or the grid, the
     * earlier one wins. The collapse button is always tested; the forget and whitelist buttons
     * only when the card shows them. A collapsed card skips the grid, and any other point in the
     * card resolves to CARD.
     */
    private static Optional<Target> targetInCard(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int cardY,
            int cardIndex,
            Card card,
            int cardHeaderHeight,
            int slotSize,
            int collapseButtonSize,
            int collapseButtonRightPadding,
            int collapseButtonTopPadding,
            int forgetButtonWidth,
            int forgetButtonHeight,
            int forgetButtonRightPadding,
            int forgetButtonTopPadding,
            int whitelistButtonWidth,
            int whitelistButtonHeight,
            int whitelistButtonRightPadding,
            int whitelistButtonTopPadding
    ) {
        if (isInsideHeaderButton(
                mouseX,
                mouseY,
                cardX,
                cardWidth,
                cardY,
                collapseButtonSize,
                collapseButtonSize,
                collapseButtonRightPadding,
                collapseButtonTopPadding
        )) {
            return Optional.of(Target.card(TargetType.COLLAPSE_BUTTON, cardIndex));
        }
        if (card.forgetVisible() && isInsideHeaderButton(
                mouseX,
                mouseY,
                cardX,
                cardWidth,
                cardY,
                forgetButtonWidth,
                forgetButtonHeight,
                forgetButtonRightPadding,
                forgetButtonTopPadding
        )) {
            return Optional.of(Target.card(TargetType.FORGET_BUTTON, cardIndex));
        }
        if (card.whitelistVisible() && isInsideHeaderButton(
                mouseX,
                mouseY,
                cardX,
                cardWidth,
                cardY,
                whitelistButtonWidth,
                whitelistButtonHeight,
                whitelistButtonRightPadding,
                whitelistButtonTopPadding
        )) {
            return Optional.of(Target.card(TargetType.WHITELIST_BUTTON, cardIndex));
        }
        if (!card.collapsed()) {
            OptionalInt slotIndex = occupiedSlotIndexInCard(
                    mouseX,
                    mouseY,
                    cardX,
                    cardWidth,
                    cardY,
                    cardHeaderHeight,
                    slotSize,
                    card.columns(),
                    card.rows(),
                    card.occupiedSlotIndexes()
            );
            if (slotIndex.isPresent()) {
                return Optional.of(Target.slot(cardIndex, slotIndex.getAsInt()));
            }
        }
        return Optional.of(Target.card(TargetType.CARD, cardIndex));
    }

    /**
     * A width or height of zero or less disables the button. Example: cardX 10, cardWidth 200,
     * right padding 4 and width 12 give buttonX 194, so the button spans 194 to 206.
     */
    private static boolean isInsideHeaderButton(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int cardY,
            int buttonWidth,
            int buttonHeight,
            int buttonRightPadding,
            int buttonTopPadding
    ) {
        if (buttonWidth <= 0 || buttonHeight <= 0) {
            return false;
        }
        // Header buttons are anchored to the card's right edge.
        int buttonX = cardX + cardWidth - buttonRightPadding - buttonWidth;
        int buttonY = cardY + buttonTopPadding;
        return mouseX >= buttonX
                && mouseX < buttonX + buttonWidth
                && mouseY >= buttonY
                && mouseY < buttonY + buttonHeight;
    }

    /**
     * Returns a row-major slot index only when the point lies in the grid and that slot is listed
     * as occupied; empty slots give empty so that callers fall back to the card. Invalid
     * dimensions give empty at once.
     */
    private static OptionalInt occupiedSlotIndexInCard(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int cardY,
            int cardHeaderHeight,
            int slotSize,
            int columns,
            int rows,
            Set<Integer> occupiedSlotIndexes
    ) {
        if (columns <= 0 || rows <= 0 || slotSize <= 0) {
            return OptionalInt.empty();
        }

        // The slot grid is centred horizontally below the card header.
        int gridWidth = columns * slotSize;
        // Integer division rounds the centring offset down. Example: width 200 with 9 columns of
        // 18 gives gridWidth 162 and gridX at cardX plus 19.
        int gridX = cardX + (cardWidth - gridWidth) / 2;
        int gridY = cardY + cardHeaderHeight;
        int gridHeight = rows * slotSize;
        if (mouseX < gridX
                || mouseX >= gridX + gridWidth
                || mouseY < gridY
                || mouseY >= gridY + gridHeight) {
            return OptionalInt.empty();
        }

        // After the bounds check both offsets are non-negative, so the cast acts as a floor. A
        // point 37 pixels right of gridX with slotSize 18 lands in column 2.
        int column = (int) ((mouseX - gridX) / slotSize);
        int row = (int) ((mouseY - gridY) / slotSize);
        int slotIndex = row * columns + column;
        if (!occupiedSlotIndexes.contains(slotIndex)) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(slotIndex);
    }

    /**
     * Performs the same card walk as targetAt but takes bare heights and returns only the index of
     * the card under the point.
     */
    static OptionalInt cardIndexAt(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int listTop,
            int listBottom,
            int scrollOffset,
            List<Integer> cardHeights,
            int cardGap
    ) {
        if (mouseX < cardX
                || mouseX >= cardX + cardWidth
                || mouseY < listTop
                || mouseY >= listBottom) {
            return OptionalInt.empty();
        }

        int y = listTop - scrollOffset;
        for (int index = 0; index < cardHeights.size(); index++) {
            int height = cardHeights.get(index);
            if (mouseY >= y && mouseY < y + height) {
                return OptionalInt.of(index);
            }
            y += height + cardGap;
        }
        return OptionalInt.empty();
    }

    /**
     * Square-button convenience form; passes buttonSize as both width and height.
     */
    static boolean cardHeaderButtonAt(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int listTop,
            int listBottom,
            int scrollOffset,
            List<Integer> cardHeights,
            int cardGap,
            int cardIndex,
            int buttonSize,
            int buttonRightPadding,
            int buttonTopPadding
    ) {
        return cardHeaderButtonAt(
                mouseX,
                mouseY,
                cardX,
                cardWidth,
                listTop,
                listBottom,
                scrollOffset,
                cardHeights,
                cardGap,
                cardIndex,
                buttonSize,
                buttonSize,
                buttonRightPadding,
                buttonTopPadding
        );
    }

    /**
     * Finds card cardIndex's top by summing the heights and gaps of earlier cards, then tests only
     * the button rectangle and the list bounds. An out-of-range index or a non-positive size gives
     * false.
     */
    static boolean cardHeaderButtonAt(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int listTop,
            int listBottom,
            int scrollOffset,
            List<Integer> cardHeights,
            int cardGap,
            int cardIndex,
            int buttonWidth,
            int buttonHeight,
            int buttonRightPadding,
            int buttonTopPadding
    ) {
        if (cardIndex < 0 || cardIndex >= cardHeights.size() || buttonWidth <= 0 || buttonHeight <= 0) {
            return false;
        }
        if (mouseX < cardX
                || mouseX >= cardX + cardWidth
                || mouseY < listTop
                || mouseY >= listBottom) {
            return false;
        }

        int y = listTop - scrollOffset;
        for (int index = 0; index < cardIndex; index++) {
            y += cardHeights.get(index) + cardGap;
        }
        int buttonX = cardX + cardWidth - buttonRightPadding - buttonWidth;
        int buttonY = y + buttonTopPadding;
        return mouseX >= buttonX
                && mouseX < buttonX + buttonWidth
                && mouseY >= buttonY
                && mouseY < buttonY + buttonHeight;
    }

    /**
     * Locates card cardIndex from the height list and delegates to the shared grid test. This
     * method does not look at whether the card is collapsed.
     */
    static OptionalInt occupiedSlotIndexAt(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int listTop,
            int listBottom,
            int scrollOffset,
            List<Integer> cardHeights,
            int cardGap,
            int cardIndex,
            int cardHeaderHeight,
            int slotSize,
            int columns,
            int rows,
            Set<Integer> occupiedSlotIndexes
    ) {
        if (cardIndex < 0
                || cardIndex >= cardHeights.size()
                || columns <= 0
                || rows <= 0
                || slotSize <= 0) {
            return OptionalInt.empty();
        }

        if (mouseX < cardX
                || mouseX >= cardX + cardWidth
                || mouseY < listTop
                || mouseY >= listBottom) {
            return OptionalInt.empty();
        }

        int cardY = listTop - scrollOffset;
        for (int index = 0; index < cardIndex; index++) {
            cardY += cardHeights.get(index) + cardGap;
        }
        return occupiedSlotIndexInCard(
                mouseX,
                mouseY,
                cardX,
                cardWidth,
                cardY,
                cardHeaderHeight,
                slotSize,
                columns,
                rows,
                occupiedSlotIndexes
        );
    }

    /**
     * Whitelist entries form a grid of whitelistItemColumns cells, each slotSize wide and
     * whitelistRowHeight tall, starting at the card's left padding. The point must also lie within
     * the card's own height.
     */
    static OptionalInt whitelistItemIndexAt(
            double mouseX,
            double mouseY,
            int cardX,
            int cardWidth,
            int listTop,
            int listBottom,
            int scrollOffset,
            List<Integer> cardHeights,
            int cardGap,
            int cardIndex,
            int cardHeaderHeight,
            int slotSize,
            int rows,
            int whitelistTopGap,
            int whitelistSectionTopPadding,
            int whitelistRowHeight,
            int whitelistHorizontalPadding,
            int whitelistItemColumns,
            int itemCount
    ) {
        if (cardIndex < 0
                || cardIndex >= cardHeights.size()
                || rows <= 0
                || slotSize <= 0
                || whitelistRowHeight <= 0
                || whitelistItemColumns <= 0
                || itemCount <= 0) {
            return OptionalInt.empty();
        }

        if (mouseX < cardX
                || mouseX >= cardX + cardWidth
                || mouseY < listTop
                || mouseY >= listBottom) {
            return OptionalInt.empty();
        }

        int cardY = listTop - scrollOffset;
        for (int index = 0; index < cardIndex; index++) {
            cardY += cardHeights.get(index) + cardGap;
        }
        if (mouseY < cardY || mouseY >= cardY + cardHeights.get(cardIndex)) {
            return OptionalInt.empty();
        }

        // Item rows start below the slot grid and two text rows of the whitelist section.
        int itemRowsY = cardY
                + cardHeaderHeight
                + rows * slotSize
                + whitelistTopGap
                + whitelistSectionTopPadding
                + whitelistRowHeight * 2;
        // Ceiling division gives the number of rows. Example: 10 items in 4 columns need 3 rows.
        int itemRows = (itemCount + whitelistItemColumns - 1) / whitelistItemColumns;
        int itemRowsX = cardX + whitelistHorizontalPadding;
        int itemRowsWidth = whitelistItemColumns * slotSize;
        if (mouseX < itemRowsX
                || mouseX >= itemRowsX + itemRowsWidth
                || mouseY < itemRowsY
                || mouseY >= itemRowsY + itemRows * whitelistRowHeight) {
            return OptionalInt.empty();
        }

        int column = (int) ((mouseX - itemRowsX) / slotSize);
        int row = (int) ((mouseY - itemRowsY) / whitelistRowHeight);
        int index = row * whitelistItemColumns + column;
        // The last row can be partly filled. With 10 items in 4 columns, cells 10 and 11 in the
        // third row give empty.
        return index < itemCount ? OptionalInt.of(index) : OptionalInt.empty();
    }

    /**
     * The factories keep slotIndex present only for OCCUPIED_SLOT targets; the compact constructor
     * rejects a null type or a null slotIndex.
     */
    record Target(
            TargetType type,
            int cardIndex,
            OptionalInt slotIndex
    ) {
        Target {
            Objects.requireNonNull(type);
            Objects.requireNonNull(slotIndex);
        }

        static Target card(TargetType type, int cardIndex) {
            // A slot target without an index is refused, so every OCCUPIED_SLOT must come from
            // slot().
            if (type == TargetType.OCCUPIED_SLOT) {
                throw new IllegalArgumentException("Occupied slot targets require a slot index");
            }
            return new Target(type, cardIndex, OptionalInt.empty());
        }

        static Target slot(int cardIndex, int slotIndex) {
            return new Target(TargetType.OCCUPIED_SLOT, cardIndex, OptionalInt.of(slotIndex));
        }
    }

    enum TargetType {
        COLLAPSE_BUTTON,
        FORGET_BUTTON,
        WHITELIST_BUTTON,
        OCCUPIED_SLOT,
        CARD
    }

    /**
     * Layout data for one card in targetAt. Row-major indexes in occupiedSlotIndexes match the
     * grid computed in occupiedSlotIndexInCard.
     */
    record Card(
            int height,
            int columns,
            int rows,
            Set<Integer> occupiedSlotIndexes,
            boolean collapsed,
            boolean forgetVisible,
            boolean whitelistVisible
    ) {
        Card {
            // Set.copyOf makes an unmodifiable copy and throws on null elements, so later changes
            // to the caller's set do not affect hit testing.
            occupiedSlotIndexes = Set.copyOf(Objects.requireNonNull(occupiedSlotIndexes));
        }
    }
}
