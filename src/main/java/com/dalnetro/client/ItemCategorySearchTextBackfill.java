package com.dalnetro.client;

import com.dalnetro.storage.StorageRepository;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ItemCategorySearchTextBackfill {
    /**
     * Worlds already backfilled in this process, held in a concurrent set. A world is added only
     * after its check or write completes, so an IOException or an empty creative category index
     * leaves it out and the next call retries.
     */
    private static final Set<String> BACKFILLED_WORLD_KEYS = ConcurrentHashMap.newKeySet();

    private ItemCategorySearchTextBackfill() {
    }

    static boolean backfill(StorageRepository repository, String worldKey) throws IOException {
        if (BACKFILLED_WORLD_KEYS.contains(worldKey)) {
            return false;
        }

        Set<String> itemIds = repository.itemIdsMissingCategorySearchText(worldKey);
        if (itemIds.isEmpty()) {
            BACKFILLED_WORLD_KEYS.add(worldKey);
            return false;
        }

        Map<String, String> categorySearchTextsByItemId = ItemStackSnapshot.categorySearchTextsByItemId();
        Map<String, String> updates = new LinkedHashMap<>();
        for (String itemId : itemIds) {
            String categorySearchText = categorySearchTextsByItemId.get(itemId);
            // Ids with no known category text are left out of the update and stay missing.
            if (categorySearchText != null && !categorySearchText.isBlank()) {
                updates.put(itemId, categorySearchText);
            }
        }

        repository.backfillCategorySearchText(worldKey, updates);
        // An empty index means the creative tabs are not built yet, so the world is tried again.
        if (!categorySearchTextsByItemId.isEmpty()) {
            BACKFILLED_WORLD_KEYS.add(worldKey);
        }
        // True only when at least one item received category text.
        return !updates.isEmpty();
    }
}
