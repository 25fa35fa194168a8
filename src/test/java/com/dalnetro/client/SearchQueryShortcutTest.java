/*
 * Checks SearchQueryShortcut's edits of a comma-separated query: adding or re-signing an item's
 * quoted id, replacing a partly typed last term, and adding or removing a container-exclusion
 * term. Each edit returns an AppendResult of the new text and two offsets. The offsets bracket the
 * new separator and term, or sit together at one point when nothing was added.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalnetro.client.SearchQueryShortcut.AppendResult;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.StorageScope;
import org.junit.jupiter.api.Test;

class SearchQueryShortcutTest {
    private static final String DIAMOND = "minecraft:diamond";
    private static final RememberedItem CLICKED = new RememberedItem(DIAMOND, 1, "Diamond", 0);
    private static final StorageScope SCOPE = new StorageScope("world:A", "minecraft:overworld", 1, 2, 3);
    private static final String EXCLUSION = "-@[minecraft:overworld:1:2:3]";

    @Test
    void appendAddsAQuotedTermAfterACommaOnlyWhenSomethingPrecedes() {
        assertEquals(new AppendResult("\"minecraft:diamond\"", 0, 19), SearchQueryShortcut.appendTerm("", DIAMOND, false));
        // "iron" is 4 characters, and adding ", -" plus the 19-character quoted id gives 4 + 3 +
        // 19 = 26. The clicked id is trimmed and lowercased first.
        assertEquals(new AppendResult("iron, -\"minecraft:diamond\"", 4, 26), SearchQueryShortcut.appendTerm("iron", " Minecraft:Diamond ", true));
        // A blank id leaves the text unchanged, with both offsets at its end.
        assertEquals(new AppendResult("iron", 4, 4), SearchQueryShortcut.appendTerm("iron", " ", true));
    }

    @Test
    void appendRewritesAnExistingTermInPlaceWithItsNewSign() {
        assertEquals(new AppendResult("iron, -\"minecraft:diamond\", dirt", 4, 26),
            SearchQueryShortcut.appendTerm("iron, \"Minecraft:Diamond\", dirt", DIAMOND, true));
    }

    @Test
    void appendReplacesAPartlyTypedLastTermOnlyWhenTheClickedItemMatchesIt() {
        // "-Craft:DIA" matches the clicked diamond regardless of case, so it is replaced and its
        // minus sign dropped. "gol" does not match, and a bare "-" is kept as a term, so both get
        // a new term appended after them.
        assertEquals(new AppendResult("iron, \"minecraft:diamond\"", 4, 25), SearchQueryShortcut.appendTerm("iron, -Craft:DIA", DIAMOND, false, CLICKED));
        assertEquals(new AppendResult("iron, gol, \"minecraft:diamond\"", 9, 30), SearchQueryShortcut.appendTerm("iron, gol", DIAMOND, false, CLICKED));
        assertEquals(new AppendResult("iron, -, \"minecraft:diamond\"", 7, 28), SearchQueryShortcut.appendTerm("iron, -", DIAMOND, false, CLICKED));
    }

    @Test
    void containerExclusionIsAppendedToTheNormalizedQueryOnce() {
        // The exclusion text is 29 characters, so 4 + 2 + 29 = 35; a second add only reports its
        // span.
        assertEquals(new AppendResult("iron, " + EXCLUSION, 4, 35), SearchQueryShortcut.addContainerExclusion(" Iron ,", SCOPE));
        assertEquals(new AppendResult("a, " + EXCLUSION, 1, 32), SearchQueryShortcut.addContainerExclusion("a, " + EXCLUSION, SCOPE));
    }

    @Test
    void removingAContainerExclusionDropsItsSegment() {
        assertEquals(new AppendResult("a, b", 1, 1), SearchQueryShortcut.removeContainerExclusion("a, " + EXCLUSION + ", b", SCOPE));
        assertEquals(new AppendResult("a", 1, 1), SearchQueryShortcut.removeContainerExclusion("a", SCOPE));
    }
}
