/*
 * Checks RememberedItem.matches against one ingot whose id, name, extra text and category text are
 * all searched.
 */
package com.dalnetro.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class RememberedItemTest {
    private static final RememberedItem INGOT = new RememberedItem("minecraft:iron_ingot", 3, "Iron Ingot", 0,
        "Smelted From Raw Ore", "Ingredients", List.of(), false, 0, 0);

    @Test
    void browseAndExclusionOnlyQueriesMatchEverything() {
        assertTrue(INGOT.matches(""));
        // An exclusion-only query has no item terms, so it matches like an empty one.
        assertTrue(INGOT.matches("-@[minecraft:overworld:0:64:0]"));
    }

    @Test
    void plainTermsAreCaseInsensitiveSubstringsOfAnyField() {
        assertTrue(INGOT.matches("iron_in"));
        // "ON IN" spans the space in "Iron Ingot".
        assertTrue(INGOT.matches("ON IN"));
        assertTrue(INGOT.matches("smelted"));
        assertTrue(INGOT.matches("gredient"));
        assertFalse(INGOT.matches("gold"));
    }

    @Test
    void anyPositiveTermIsEnough() {
        assertTrue(INGOT.matches("gold, iron"));
    }

    @Test
    void aMatchingNegativeRejectsEvenWhenAPositiveMatched() {
        assertFalse(INGOT.matches("iron, -ingot"));
        assertTrue(INGOT.matches("-gold"));
        // The negative hits the category text "Ingredients", so no positive term is needed for a
        // rejection.
        assertFalse(INGOT.matches("-ingredients"));
    }

    @Test
    void exactTermsEqualIdOrNameAndAreWholePhrasesInExtraAndCategoryText() {
        assertTrue(INGOT.matches("\"minecraft:iron_ingot\""));
        assertTrue(INGOT.matches("\"iron ingot\""));
        assertFalse(INGOT.matches("\"iron\""));
        assertTrue(INGOT.matches("\"smelted\""));
        assertTrue(INGOT.matches("\"raw ore\""));
        // "from ra" is a substring of the extra text but cuts the word "raw", so it fails as a
        // quoted phrase.
        assertFalse(INGOT.matches("\"from ra\""));
        assertTrue(INGOT.matches("\"ingredients\""));
        assertFalse(INGOT.matches("\"ingredient\""));
    }
}
