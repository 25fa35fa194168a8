/*
 * Checks SearchResultCardHitTest, which turns a pointer position into the card, header button,
 * occupied slot or whitelist item under it in a scrolled list of stacked cards. Cards are laid out
 * from the list top minus the scroll, each followed by the gap. Points outside the list, in gaps
 * or past the last card hit nothing.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnetro.client.SearchResultCardHitTest.Card;
import com.dalnetro.client.SearchResultCardHitTest.Target;
import com.dalnetro.client.SearchResultCardHitTest.TargetType;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Cards at x 10..180 in a list spanning y 40..200 with gaps of 4; headers 12 high, slots 18, grids of 9 columns at x 14. */
class SearchResultCardHitTestTest {
    /**
     * Reads as height 30, nine columns, one row, slot 1 occupied, then three flags. Setting the
     * first turns slot hits into card hits; clearing the last two hides the forget and whitelist
     * buttons.
     */
    private static final Card OPEN = new Card(30, 9, 1, Set.of(1), false, true, true);

    private static Optional<Target> target(double x, double y, int scroll, Card... cards) {
        // Collapse at x 170..178, forget at 158..168, whitelist at 146..156, all at card top + 2..10.
        return SearchResultCardHitTest.targetAt(x, y, 10, 170, 40, 200, scroll, List.of(cards), 4, 12, 18,
            8, 2, 2, 10, 8, 12, 2, 10, 8, 24, 2);
    }

    private static Optional<TargetType> type(double x, double y, Card card) {
        return target(x, y, 0, card).map(Target::type);
    }

    @Test
    void onlyPointsInsideTheListAndACardHit() {
        // With scroll 25, card 0 spans y 15..45 and card 1 spans 49..79. So y 39 is above the
        // list, x 180 is past its right edge, y 46 is in the gap and y 83 is below the last card.
        assertEquals(Optional.empty(), target(50, 39, 25, OPEN, OPEN));
        assertEquals(Optional.empty(), target(180, 50, 25, OPEN, OPEN));
        assertEquals(Optional.empty(), target(50, 46, 25, OPEN, OPEN));
        assertEquals(1, target(50, 49, 25, OPEN, OPEN).orElseThrow().cardIndex());
        assertEquals(Optional.empty(), target(50, 83, 25, OPEN, OPEN));
    }

    @Test
    void headerButtonsAreFoundFromTheRightEdgeAndHiddenOnesFallThrough() {
        // Button right edges are exclusive: x 170 hits collapse, but 178 falls back to the card.
        assertEquals(Optional.of(TargetType.COLLAPSE_BUTTON), type(170, 42, OPEN));
        assertEquals(Optional.of(TargetType.CARD), type(178, 42, OPEN));
        assertEquals(Optional.of(TargetType.FORGET_BUTTON), type(167.5, 49.9, OPEN));
        assertEquals(Optional.of(TargetType.WHITELIST_BUTTON), type(146, 43, OPEN));
        assertEquals(Optional.of(TargetType.CARD), type(160, 43, new Card(30, 9, 1, Set.of(), false, false, false)));
        assertEquals(Optional.of(TargetType.CARD), type(150, 43, new Card(30, 9, 1, Set.of(), false, false, false)));
    }

    @Test
    void overlappingButtonsResolveCollapseFirst() {
        // Here all three buttons are 8 by 8, with right and top margins of 2, so each covers x
        // 170..178 and collapse wins.
        Optional<Target> hit = SearchResultCardHitTest.targetAt(175, 43, 10, 170, 40, 200, 0, List.of(OPEN), 4, 12, 18,
            8, 2, 2, 8, 8, 2, 2, 8, 8, 2, 2);
        assertEquals(TargetType.COLLAPSE_BUTTON, hit.orElseThrow().type());
    }

    @Test
    void onlyOccupiedSlotsOfOpenCardsAreSlotTargets() {
        // Slots start at y 40 + 12 = 52 and x 14 and are 18 wide, so x 32 is slot 1 and 31.9 is
        // the empty slot 0.
        assertEquals(Optional.of(Target.slot(0, 1)), target(32, 52, 0, OPEN));
        assertEquals(Optional.of(TargetType.CARD), type(31.9, 52, OPEN));
        // Slot 10 is row 1, column 1 of a nine-column grid: x 32, y 52 + 18 = 70.
        assertEquals(Optional.of(Target.slot(0, 10)), target(32, 70, 0, new Card(48, 9, 2, Set.of(10), false, true, true)));
        assertEquals(Optional.of(TargetType.CARD), type(32, 52, new Card(30, 9, 1, Set.of(1), true, true, true)));
        // Card 1 starts at 40 + 30 + 4 = 74, so its slots start at 86. y 52 lies in card 0, not in
        // the asked card 1.
        assertEquals(OptionalInt.of(1), SearchResultCardHitTest.occupiedSlotIndexAt(32, 86, 10, 170, 40, 200, 0, List.of(30, 30), 4, 1, 12, 18, 9, 1, Set.of(1)));
        assertEquals(OptionalInt.empty(), SearchResultCardHitTest.occupiedSlotIndexAt(32, 52, 10, 170, 40, 200, 0, List.of(30, 30), 4, 1, 12, 18, 9, 1, Set.of(1)));
    }

    @Test
    void cardIndexAndHeaderButtonFollowTheStacking() {
        assertEquals(OptionalInt.of(1), SearchResultCardHitTest.cardIndexAt(50, 49, 10, 170, 40, 200, 25, List.of(30, 50), 4));
        assertEquals(OptionalInt.empty(), SearchResultCardHitTest.cardIndexAt(50, 46, 10, 170, 40, 200, 25, List.of(30, 50), 4));
        // The button sits at card 1's top + 2 = 51, so asking about card 0 at that point gives
        // false.
        assertTrue(SearchResultCardHitTest.cardHeaderButtonAt(170, 51, 10, 170, 40, 200, 25, List.of(30, 50), 4, 1, 8, 2, 2));
        assertFalse(SearchResultCardHitTest.cardHeaderButtonAt(170, 51, 10, 170, 40, 200, 25, List.of(30, 50), 4, 0, 8, 2, 2));
    }

    @Test
    void whitelistItemsFillRowsAndAPartialLastRowEndsAtTheCount() {
        // Card at 40..140: item rows start at 40 + 12 + 18 + 4 + 2 + 2 * 10 = 96, at x 10 + 6 = 16.
        assertEquals(OptionalInt.of(9), SearchResultCardHitTest.whitelistItemIndexAt(34, 116, 10, 170, 40, 200, 0, List.of(100), 4, 0, 12, 18, 1, 4, 2, 10, 6, 4, 10));
        // The figures fit items 10 wide, four to a row. x 34 is column 1 and y 116 is row 2,
        // giving index 9, while x 52 would be index 11, past the count of 10.
        assertEquals(OptionalInt.empty(), SearchResultCardHitTest.whitelistItemIndexAt(52, 116, 10, 170, 40, 200, 0, List.of(100), 4, 0, 12, 18, 1, 4, 2, 10, 6, 4, 10));
        // y 95 is one above the first item row.
        assertEquals(OptionalInt.empty(), SearchResultCardHitTest.whitelistItemIndexAt(16, 95, 10, 170, 40, 200, 0, List.of(100), 4, 0, 12, 18, 1, 4, 2, 10, 6, 4, 10));
    }
}
