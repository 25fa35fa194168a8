/*
 * Maps each item id to the category path of the first non-search creative tab that lists it,
 * skipping blank paths and blank or null ids; a null tab list yields an empty map. For example, an
 * item listed in "building" and then in "colored" maps to "building".
 */
package com.dalnetro.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CreativeCategoryLookup {
    private CreativeCategoryLookup() {
    }

    static Map<String, String> primaryCategoryPathsByItemId(List<TabItems> tabs) {
        Map<String, String> categoriesByItemId = new LinkedHashMap<>();
        for (TabItems tab : tabs == null ? List.<TabItems>of() : tabs) {
            if (tab.search() || tab.categoryPath().isBlank()) {
                continue;
            }
            for (String itemId : tab.itemIds()) {
                if (itemId != null && !itemId.isBlank()) {
                    categoriesByItemId.putIfAbsent(itemId, tab.categoryPath());
                }
            }
        }
        return Map.copyOf(categoriesByItemId);
    }

    /**
     * A null path becomes "" and the id list is copied into an unmodifiable list.
     */
    record TabItems(String categoryPath, boolean search, List<String> itemIds) {
        TabItems {
            categoryPath = categoryPath == null ? "" : categoryPath;
            itemIds = itemIds == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(itemIds));
        }
    }
}
