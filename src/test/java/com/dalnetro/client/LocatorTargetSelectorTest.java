/*
 * Tests LocatorTargetSelector's repository-backed searches: the single nearest match, the closest
 * matches up to a limit, whitelist highlights, and the whitelist highlight kind. repository()
 * stores each container in a fresh StorageRepository under the temp directory through
 * observeAndForget. Every container sits at (x, 64, 0) in one dimension, so distance from ORIGIN
 * grows with x.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnetro.client.LocatorTargetController.HighlightKind;
import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocatorTargetSelectorTest {
    private static final String WORLD = "world:Test";
    private static final String DIM = "minecraft:overworld";
    /**
     * ORIGIN is the center of block 0, 64, 0, so the container at x = 1 is the nearest.
     */
    private static final StorageRepository.DistanceReference ORIGIN = new StorageRepository.DistanceReference(DIM, 0.5, 64.5, 0.5);

    @TempDir
    Path dir;

    private static RememberedItem item(String id, int slot) {
        return new RememberedItem(id, 1, id, slot);
    }

    private static RememberedContainer container(int x, RememberedItem... items) {
        return new RememberedContainer(WORLD, DIM, x, 64, 0, "chest", 1, List.of(items));
    }

    private static StorageScope scope(int x) {
        return new StorageScope(WORLD, DIM, x, 64, 0);
    }

    private StorageRepository repository(RememberedContainer... containers) throws IOException {
        StorageRepository repository = new StorageRepository(dir);
        for (RememberedContainer container : containers) {
            repository.observeAndForget(container, List.of());
        }
        return repository;
    }

    private static List<Integer> xs(List<RememberedContainer> containers) {
        return containers.stream().map(RememberedContainer::x).toList();
    }

    /** Container 1 holds 120 matching rows, so the repository's first page of 100 rows shows nothing else. */
    private static RememberedContainer crowded() {
        List<RememberedItem> items = new ArrayList<>();
        // Slots 0 to 119 give 120 diamond rows in one container.
        for (int slot = 0; slot < 120; slot++) {
            items.add(item("minecraft:diamond", slot));
        }
        return container(1, items.toArray(RememberedItem[]::new));
    }

    @Test
    void nearestSkipsExcludedScopesQueryExclusionsAndIneligibleContainers() throws IOException {
        // Container 1 is excluded by scope, 2 by the query's position term, 3 by the predicate,
        // and 5 holds dirt, so 4 is the nearest that passes.
        StorageRepository repository = repository(container(1, item("minecraft:diamond", 0)), container(2, item("minecraft:diamond", 0)),
            container(3, item("minecraft:diamond", 0)), container(4, item("minecraft:diamond", 0)), container(5, item("minecraft:dirt", 0)));
        Optional<RememberedContainer> found = LocatorTargetSelector.nearestMatching(repository, WORLD, ORIGIN,
            "diamond, -@[minecraft:overworld:2:64:0]", List.of(scope(1)), container -> container.x() != 3);
        assertEquals(4, found.orElseThrow().x());
        // The predicate leaves only x = 5, which holds dirt, so nothing is found.
        assertTrue(LocatorTargetSelector.nearestMatching(repository, WORLD, ORIGIN, "diamond", List.of(), container -> container.x() > 4).isEmpty());
    }

    @Test
    void nearestPagesPastTheFirstPage() throws IOException {
        StorageRepository repository = repository(crowded(), container(9, item("minecraft:diamond", 0)));
        // Container 1 is excluded, and its 120 rows fill the first page, so container 9 is found
        // only by reading further pages. A null predicate is accepted.
        assertEquals(9, LocatorTargetSelector.nearestMatching(repository, WORLD, ORIGIN, "diamond", Set.of(scope(1)), null).orElseThrow().x());
    }

    @Test
    void closestPagesForDistinctContainersUpToTheLimit() throws IOException {
        StorageRepository repository = repository(crowded(), container(9, item("minecraft:diamond", 0)), container(12, item("minecraft:diamond", 0)));
        // Container 1's many rows count once, so a limit of 2 gives containers 1 and 9, and a
        // limit of 0 gives nothing.
        assertEquals(List.of(1, 9), xs(LocatorTargetSelector.closestMatching(repository, WORLD, ORIGIN, "diamond", null, null, 2, Optional.empty())));
        assertEquals(List.of(), LocatorTargetSelector.closestMatching(repository, WORLD, ORIGIN, "diamond", null, null, 0, Optional.empty()));
    }

    @Test
    void closestKeepsTheRequiredContainerInPlaceOfTheLastPick() throws IOException {
        // Container 9 is empty, so it matches only the empty query.
        StorageRepository repository = repository(crowded(), container(9), container(12, item("minecraft:diamond", 0)));
        // With a limit of 1, the required container 12 replaces the nearest pick, container 1.
        assertEquals(List.of(12), xs(LocatorTargetSelector.closestMatching(repository, WORLD, ORIGIN, "diamond", null, null, 1, Optional.of(scope(12)))));
        // An empty query browses every container, including the empty one at x = 9, and the
        // required container 1 is already among the picks, so nothing is replaced.
        assertEquals(List.of(1, 9), xs(LocatorTargetSelector.closestMatching(repository, WORLD, ORIGIN, "", null, null, 2, Optional.of(scope(1)))));
    }

    @Test
    void whitelistHighlightsSkipQueryExclusionsAndStopAtTheLimit() throws IOException {
        StorageRepository repository = repository(container(1, item("minecraft:dirt", 0)), container(2, item("minecraft:dirt", 0)),
            container(3, item("minecraft:dirt", 0)), container(4, item("minecraft:dirt", 0)), container(5, item("minecraft:dirt", 0)));
        for (int x = 1; x <= 5; x++) {
            // Only container 3's whitelist is "dirt", and every other whitelist is "stone" while
            // every container holds dirt.
            repository.setContainerWhitelistQuery(scope(x), x == 3 ? "dirt" : "stone");
        }
        List<LocatorTargetController.HighlightedContainer> highlights = LocatorTargetSelector.closestWhitelistHighlights(repository, WORLD, ORIGIN,
            "-@[minecraft:overworld:1:64:0]", List.of(), 2);
        // Container 1 is dropped by the position exclusion, and container 3, whose whitelist is
        // dirt, gets no highlight. The limit of 2 stops before container 5, leaving 2 and 4.
        assertEquals(List.of(2, 4), highlights.stream().map(highlight -> highlight.container().x()).toList());
        assertEquals(HighlightKind.WHITELIST_BLOCKED, highlights.get(0).kind());
    }

    @Test
    void whitelistKindPrefersAcceptanceThenBlockingIgnoringNegativeTerms() {
        RememberedContainer chest = container(1, item("minecraft:dirt", 0), item("minecraft:stone", 1));
        SearchQueries.ParsedQuery browse = SearchQueries.parse("");
        // The chest holds dirt and stone, which a diamond whitelist rejects, but a diamond in the
        // item list still yields ACCEPTS, so acceptance wins over blocking.
        assertEquals(Optional.of(HighlightKind.WHITELIST_ACCEPTS),
            LocatorTargetSelector.whitelistHighlightKind(chest, "diamond", List.of(item("minecraft:diamond", 0)), browse));
        // With a stone whitelist and no candidate items, the chest's dirt makes it BLOCKED.
        assertEquals(Optional.of(HighlightKind.WHITELIST_BLOCKED), LocatorTargetSelector.whitelistHighlightKind(chest, "stone", List.of(), browse));
        // The same chest under the query "-dirt" yields no kind.
        assertEquals(Optional.empty(), LocatorTargetSelector.whitelistHighlightKind(chest, "stone", List.of(), SearchQueries.parse("-dirt")));
        // An empty whitelist yields no kind even when items are given.
        assertEquals(Optional.empty(), LocatorTargetSelector.whitelistHighlightKind(chest, "", List.of(item("minecraft:dirt", 0)), browse));
    }
}
