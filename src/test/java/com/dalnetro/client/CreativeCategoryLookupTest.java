/*
 * Checks that primaryCategoryPathsByItemId maps each item id to the first tab listing it, skipping
 * the tab flagged true and any null ids.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CreativeCategoryLookupTest {
    @Test
    void theFirstCategoryTabListingAnItemWinsAndNullIdsAreSkipped() {
        // Apple is listed first by "search", but that tab is flagged true and passed over, so
        // "food_and_drinks" wins even though its first entry is null.
        List<CreativeCategoryLookup.TabItems> tabs = List.of(
            new CreativeCategoryLookup.TabItems("search", true, List.of("minecraft:apple")),
            new CreativeCategoryLookup.TabItems("food_and_drinks", false, Arrays.asList(null, "minecraft:apple")),
            new CreativeCategoryLookup.TabItems("natural_blocks", false, List.of("minecraft:apple", "minecraft:dirt")));
        assertEquals(Map.of("minecraft:apple", "food_and_drinks", "minecraft:dirt", "natural_blocks"),
            CreativeCategoryLookup.primaryCategoryPathsByItemId(tabs));
    }
}
