/*
 * One container's entry in search results: the remembered container, the slots the search matched,
 * whether a real query was active, where the entry came from, whether it can be a waypoint target,
 * and a whitelist query for that container. The shorter constructors default to a cached container
 * that is waypoint eligible, with "" as the whitelist query.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;

import java.util.LinkedHashSet;
import java.util.Set;

record InventorySearchResult(
    RememberedContainer container,
    Set<Integer> matchingSlotIndexes,
    boolean activeQuery,
    InventorySearchResult.Source source,
    boolean waypointEligible,
    String whitelistQuery
) {
    InventorySearchResult(RememberedContainer container, Set<Integer> matchingSlotIndexes, boolean activeQuery) {
        this(container, matchingSlotIndexes, activeQuery, Source.CACHED_CONTAINER, true);
    }

    InventorySearchResult(
        RememberedContainer container,
        Set<Integer> matchingSlotIndexes,
        boolean activeQuery,
        Source source,
        boolean waypointEligible
    ) {
        this(container, matchingSlotIndexes, activeQuery, source, waypointEligible, "");
    }

    /**
     * Matches are copied into an immutable set and the whitelist query is normalized, so the
     * record never shares a caller's mutable set.
     */
    InventorySearchResult {
        matchingSlotIndexes = Set.copyOf(matchingSlotIndexes);
        whitelistQuery = SearchQueries.normalize(whitelistQuery);
    }

    /**
     * Returns a new record with only the whitelist query replaced.
     */
    InventorySearchResult withWhitelistQuery(String whitelistQuery) {
        return new InventorySearchResult(container, matchingSlotIndexes, activeQuery, source, waypointEligible, whitelistQuery);
    }

    /**
     * Ids of the remembered items in the container that meet the whitelist; empty for a browse
     * query.
     */
    Set<String> effectiveWhitelistItemIds() {
        if (SearchQueries.isBrowseQuery(whitelistQuery)) {
            return Set.of();
        }
        SearchQueries.ParsedQuery query = SearchQueries.parse(whitelistQuery);
        Set<String> itemIds = new LinkedHashSet<>();
        for (RememberedItem item : container.items()) {
            if (item.matches(query)) {
                itemIds.add(item.itemId());
            }
        }
        return Set.copyOf(itemIds);
    }

    /**
     * Same test as effectiveWhitelistItemIds, but yields slot indexes.
     */
    Set<Integer> whitelistMatchingSlotIndexes() {
        if (SearchQueries.isBrowseQuery(whitelistQuery)) {
            return Set.of();
        }
        SearchQueries.ParsedQuery query = SearchQueries.parse(whitelistQuery);
        Set<Integer> slotIndexes = new LinkedHashSet<>();
        for (RememberedItem item : container.items()) {
            if (item.matches(query)) {
                slotIndexes.add(item.slotIndex());
            }
        }
        return Set.copyOf(slotIndexes);
    }

    /**
     * Where the entry came from; the builders in InventorySearchResults choose it.
     */
    enum Source {
        CACHED_CONTAINER,
        ENDER_CHEST,
        PLAYER_INVENTORY
    }
}
