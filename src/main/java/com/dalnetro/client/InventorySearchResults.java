/*
 * Builds InventorySearchResult entries from remembered containers and stored search matches,
 * orders them by distance, and picks the grid shape for drawing a container. Cached containers go
 * through cachedResult, which looks up each container's whitelist query by scope and marks ender
 * chests as ENDER_CHEST and not waypoint eligible. The player inventory and ender chest builders
 * return nothing when an active query matches no slot. Distance counts only for waypoint-eligible
 * results in the caller's dimension, and the rest sort last.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;
import com.dalnetro.storage.SearchResult;
import com.dalnetro.storage.StorageScope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

final class InventorySearchResults {
    static final String PLAYER_INVENTORY_TYPE = "player_inventory";

    private InventorySearchResults() {
    }

    /**
     * Browse entries: every container is listed with no matched slots and no active query.
     */
    static List<InventorySearchResult> browse(List<RememberedContainer> containers) {
        return browse(containers, Map.of());
    }

    static List<InventorySearchResult> browse(List<RememberedContainer> containers, Map<StorageScope, String> whitelistQueriesByScope) {
        List<InventorySearchResult> results = new ArrayList<>();
        for (RememberedContainer container : containers) {
            results.add(cachedResult(container, Set.of(), false, whitelistQueriesByScope));
        }
        return results;
    }

    static List<InventorySearchResult> fromMatches(List<SearchResult> matches) {
        return fromMatches(matches, Map.of());
    }

    /**
     * Matches are grouped by container scope in first-seen order, with the first match's container
     * standing for its group, so three matches in one chest become a single result with three slot
     * indexes.
     */
    static List<InventorySearchResult> fromMatches(List<SearchResult> matches, Map<StorageScope, String> whitelistQueriesByScope) {
        Map<StorageScope, Group> groups = new LinkedHashMap<>();
        for (SearchResult match : matches) {
            Group group = groups.computeIfAbsent(match.container().scope(), ignored -> new Group(match.container()));
            group.matchingSlotIndexes.add(match.item().slotIndex());
        }

        List<InventorySearchResult> results = new ArrayList<>();
        for (Group group : groups.values()) {
            results.add(cachedResult(group.container, group.matchingSlotIndexes, true, whitelistQueriesByScope));
        }
        return results;
    }

    /**
     * Runs the query over one container's remembered items; a browse query leaves the match set
     * empty and the result inactive.
     */
    static InventorySearchResult focused(
        RememberedContainer container,
        String query,
        Map<StorageScope, String> whitelistQueriesByScope
    ) {
        boolean activeQuery = !SearchQueries.isBrowseQuery(query);
        Set<Integer> matchingSlotIndexes = new LinkedHashSet<>();
        if (activeQuery) {
            SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(query);
            for (RememberedItem item : container.items()) {
                if (item.matches(parsedQuery)) {
                    matchingSlotIndexes.add(item.slotIndex());
                }
            }
        }
        return cachedResult(container, matchingSlotIndexes, activeQuery, whitelistQueriesByScope);
    }

    /**
     * Matches with the raw query string rather than a parsed one. An active query with no hits, or
     * browse over an empty inventory, gives no result; the entry is never a waypoint and gets no
     * whitelist query from a scope map.
     */
    static Optional<InventorySearchResult> playerInventory(RememberedContainer container, String query) {
        boolean activeQuery = !SearchQueries.isBrowseQuery(query);
        Set<Integer> matchingSlotIndexes = new LinkedHashSet<>();
        if (activeQuery) {
            for (RememberedItem item : container.items()) {
                if (item.matches(query)) {
                    matchingSlotIndexes.add(item.slotIndex());
                }
            }
            if (matchingSlotIndexes.isEmpty()) {
                return Optional.empty();
            }
        } else if (container.items().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new InventorySearchResult(
            container,
            matchingSlotIndexes,
            activeQuery,
            InventorySearchResult.Source.PLAYER_INVENTORY,
            false
        ));
    }

    static Optional<InventorySearchResult> enderChest(RememberedContainer container, String query) {
        return enderChest(container, query, Map.of());
    }

    static Optional<InventorySearchResult> enderChest(
        RememberedContainer container,
        String query,
        Map<StorageScope, String> whitelistQueriesByScope
    ) {
        // Unlike playerInventory, a browse query returns the chest even when it holds nothing.
        boolean activeQuery = !SearchQueries.isBrowseQuery(query);
        Set<Integer> matchingSlotIndexes = new LinkedHashSet<>();
        if (activeQuery) {
            SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(query);
            for (RememberedItem item : container.items()) {
                if (item.matches(parsedQuery)) {
                    matchingSlotIndexes.add(item.slotIndex());
                }
            }
            if (matchingSlotIndexes.isEmpty()) {
                return Optional.empty();
            }
        }
        return Optional.of(new InventorySearchResult(
            container,
            matchingSlotIndexes,
            activeQuery,
            InventorySearchResult.Source.ENDER_CHEST,
            false,
            whitelistQuery(whitelistQueriesByScope, container.scope())
        ));
    }

    /**
     * List.sort is stable, so results at equal distance keep their order, and those without a
     * distance count as Integer.MAX_VALUE and go last.
     */
    static void sortByDistanceTo(List<InventorySearchResult> results, String dimensionId, double x, double y, double z) {
        results.sort(Comparator.comparingInt(result ->
            distanceTo(result, dimensionId, x, y, z).orElse(Integer.MAX_VALUE)
        ));
    }

    static OptionalInt distanceTo(InventorySearchResult result, String dimensionId, double x, double y, double z) {
        if (!result.waypointEligible()) {
            return OptionalInt.empty();
        }
        RememberedContainer container = result.container();
        if (!container.dimensionId().equals(dimensionId)) {
            return OptionalInt.empty();
        }
        // Measures from the block center: a container at 10,64,10 and a player at 10.5,64.5,13.5
        // give dz = -3 and a distance of 3, rounded to a whole block and capped at
        // Integer.MAX_VALUE.
        double dx = container.x() + 0.5D - x;
        double dy = container.y() + 0.5D - y;
        double dz = container.z() + 0.5D - z;
        long roundedDistance = Math.round(Math.sqrt((dx * dx) + (dy * dy) + (dz * dz)));
        return OptionalInt.of((int) Math.min(Integer.MAX_VALUE, roundedDistance));
    }

    /**
     * Known types get fixed grids (player inventory 9x5, ender chest 9x3, hopper 5x1, dropper and
     * dispenser 3x3); the type is lowercased first so case does not matter.
     */
    static InventoryLayout layoutFor(RememberedContainer container) {
        String type = container.containerType().toLowerCase(Locale.ROOT);
        if (type.equals(PLAYER_INVENTORY_TYPE)) {
            return new InventoryLayout(9, 5);
        }
        if (EnderChestStorage.isEnderChestType(type)) {
            return new InventoryLayout(9, 3);
        }
        if (type.equals("hopper")) {
            return new InventoryLayout(5, 1);
        }
        if (type.equals("dropper") || type.equals("dispenser")) {
            return new InventoryLayout(3, 3);
        }

        // Other containers get 9 columns and enough rows for the highest remembered slot, with at
        // least 3: slot 40 gives 40/9+1 = 5 rows, slot 53 gives 6, and no items gives -1 and the
        // default of 3.
        int highestObservedSlot = container.items().stream()
            .mapToInt(RememberedItem::slotIndex)
            .max()
            .orElse(-1);
        return new InventoryLayout(9, Math.max(3, rowsFor(highestObservedSlot, 9, 3)));
    }

    private static int rowsFor(int highestObservedSlot, int columns, int defaultRows) {
        if (highestObservedSlot < 0) {
            return defaultRows;
        }
        return (highestObservedSlot / columns) + 1;
    }

    private static InventorySearchResult cachedResult(
        RememberedContainer container,
        Set<Integer> matchingSlotIndexes,
        boolean activeQuery,
        Map<StorageScope, String> whitelistQueriesByScope
    ) {
        // A null map or a scope missing from it gives "" as the whitelist query.
        String whitelistQuery = whitelistQuery(whitelistQueriesByScope, container.scope());
        // Ender chests get the ENDER_CHEST source and are not waypoint eligible; every other
        // container is a waypoint-eligible cached container.
        if (EnderChestStorage.isEnderChest(container)) {
            return new InventorySearchResult(
                container,
                matchingSlotIndexes,
                activeQuery,
                InventorySearchResult.Source.ENDER_CHEST,
                false,
                whitelistQuery
            );
        }
        return new InventorySearchResult(
            container,
            matchingSlotIndexes,
            activeQuery,
            InventorySearchResult.Source.CACHED_CONTAINER,
            true,
            whitelistQuery
        );
    }

    private static String whitelistQuery(Map<StorageScope, String> whitelistQueriesByScope, StorageScope scope) {
        return whitelistQueriesByScope == null ? "" : whitelistQueriesByScope.getOrDefault(scope, "");
    }

    /**
     * Mutable accumulator used only inside fromMatches; its set keeps slot indexes in insertion
     * order and drops duplicates.
     */
    private static final class Group {
        private final RememberedContainer container;
        private final Set<Integer> matchingSlotIndexes = new LinkedHashSet<>();

        private Group(RememberedContainer container) {
            this.container = container;
        }
    }

    /**
     * Grid size used for drawing; slotCount is columns times rows, e.g. 9x3 = 27.
     */
    record InventoryLayout(int columns, int rows) {
        int slotCount() {
            return columns * rows;
        }
    }
}
