/*
 * Checks StorageRepository, which keeps remembered containers, per-container whitelist queries,
 * hidden and collapsed flags and per-world metadata in files under one folder. Paged reads sort
 * containers and item rows, one call both replaces observed containers and forgets others, and a
 * second repository opened on the same folder reads everything back. Unreadable files surface as
 * IOException when used.
 */
package com.dalnetro.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageRepositoryTest {
    private static final String WORLD = "world:Test";
    private static final String OVERWORLD = "minecraft:overworld";

    @TempDir
    Path dir;

    /**
     * Every test container shares the world, y 64 and z 0, so x alone tells containers apart. seen
     * is the last-seen time used for ordering by recency.
     */
    private static RememberedContainer container(String dimension, int x, long seen, RememberedItem... items) {
        return new RememberedContainer(WORLD, dimension, x, 64, 0, "chest", seen, List.of(items));
    }

    /**
     * The id also serves as the display name.
     */
    private static RememberedItem item(String id, int slot) {
        return new RememberedItem(id, 1, id, slot);
    }

    private static List<Integer> xs(List<RememberedContainer> containers) {
        return containers.stream().map(RememberedContainer::x).toList();
    }

    private static StorageScope scope(int x) {
        return new StorageScope(WORLD, OVERWORLD, x, 64, 0);
    }

    @Test
    void pagesOrderSameDimensionByDistanceThenOthersByRecency() throws IOException {
        StorageRepository repository = new StorageRepository(dir);
        // Measured from the block centres, -1 is nearer than 1 although 1 is newer.
        repository.observeAndForget(container(OVERWORLD, -1, 1), List.of());
        repository.observeAndForget(container(OVERWORLD, 1, 2), List.of());
        // x 20 is the newest overworld container but the farthest, so it comes third.
        repository.observeAndForget(container(OVERWORLD, 20, 10), List.of());
        // The nether and end containers follow the overworld ones, newest first. The container in
        // world:Other is never listed.
        repository.observeAndForget(container("minecraft:the_nether", 30, 5), List.of());
        repository.observeAndForget(container("minecraft:the_end", 40, 9), List.of());
        repository.observeAndForget(new RememberedContainer("world:Other", OVERWORLD, 0, 64, 0, "chest", 3, List.of()), List.of());
        StorageRepository.DistanceReference reference = new StorageRepository.DistanceReference(OVERWORLD, 0.0, 64.5, 0.5);

        // A page of 3 from offset 0 fills with the overworld containers. nextOffset is the offset
        // to pass next, and hasMore says rows remain.
        StorageRepository.SearchPage<RememberedContainer> first = repository.allPage(WORLD, reference, 3, 0);
        assertEquals(List.of(-1, 1, 20), xs(first.results()));
        assertTrue(first.hasMore());
        assertEquals(3, first.nextOffset());
        StorageRepository.SearchPage<RememberedContainer> second = repository.allPage(WORLD, reference, 3, first.nextOffset());
        assertEquals(List.of(40, 30), xs(second.results()));
        assertFalse(second.hasMore());
        // Once all rows are read, nextOffset equals the total of 5.
        assertEquals(5, second.nextOffset());

        // Without a reference, all five sort by last-seen time alone: 10, 9, 5, 2, 1.
        assertEquals(List.of(20, 40, 30, 1, -1), xs(repository.allPage(WORLD, null, 10, 0).results()));
    }

    @Test
    void searchGivesOneRowPerMatchingItemAndOffsetsCountRows() throws IOException {
        StorageRepository repository = new StorageRepository(dir);
        // The items in slots 0 and 3 match. The sword is dropped by -sword, and dirt matches no
        // positive term.
        repository.observeAndForget(container(OVERWORLD, 1, 1, item("minecraft:diamond_block", 3), item("minecraft:diamond", 0),
            item("minecraft:diamond_sword", 1), item("minecraft:dirt", 2)), List.of());
        repository.observeAndForget(container(OVERWORLD, 9, 2, item("minecraft:diamond", 5)), List.of());
        StorageRepository.DistanceReference reference = new StorageRepository.DistanceReference(OVERWORLD, 0, 64, 0);

        // Container 1 is nearer to x 0 than container 9, so its two rows fill the first page.
        StorageRepository.SearchPage<SearchResult> first = repository.searchPage(WORLD, "diamond, -sword", reference, 2, 0);
        assertEquals(List.of("minecraft:diamond", "minecraft:diamond_block"), first.results().stream().map(row -> row.item().itemId()).toList());
        assertEquals(List.of(1, 1), xs(first.results().stream().map(SearchResult::container).toList()));
        assertTrue(first.hasMore());
        assertEquals(2, first.nextOffset());

        // Offset 2 skips two rows, not two containers, and the third row comes from container 9.
        StorageRepository.SearchPage<SearchResult> second = repository.searchPage(WORLD, "diamond, -sword", reference, 2, 2);
        assertEquals(1, second.results().size());
        assertEquals(9, second.results().get(0).container().x());
        assertFalse(second.hasMore());
        assertEquals(3, second.nextOffset());
    }

    @Test
    void observeAndForgetReplacesAndForgets() throws IOException {
        StorageRepository repository = new StorageRepository(dir);
        repository.observeAndForget(container(OVERWORLD, 1, 1, item("minecraft:dirt", 0)), List.of());
        repository.observeAndForget(container(OVERWORLD, 2, 1), List.of());
        repository.observeAndForget(container(OVERWORLD, 3, 1), List.of());
        repository.setContainerWhitelistQuery(scope(1), "stone");
        repository.setContainerWhitelistQuery(scope(2), "dirt");

        // Re-observing x 1 replaces its items but keeps its whitelist query. The forget list
        // removes container 2 together with its query.
        repository.observeAndForget(container(OVERWORLD, 1, 2, item("minecraft:stone", 0)), List.of(scope(2)));
        assertEquals(Map.of(scope(1), "stone"), repository.containerWhitelistQueries(WORLD, List.of(scope(1), scope(2))));
        // all gives no order, so the test sorts the xs.
        assertEquals(List.of(1, 3), xs(repository.all(WORLD)).stream().sorted().toList());
        assertEquals(List.of(item("minecraft:stone", 0)), repository.load(scope(1)).orElseThrow().items());
        assertEquals(Optional.empty(), repository.load(scope(2)));

        repository.forget(scope(3));
        assertEquals(List.of(1), xs(repository.all(WORLD)));
        // After forgetAll, nothing is left in the world.
        repository.forgetAll(WORLD, List.of(scope(1)));
        assertEquals(List.of(), repository.all(WORLD));
    }

    @Test
    void stateAndContainersReadBackFromTheSameFolder() throws IOException {
        StorageRepository repository = new StorageRepository(dir);
        // Every field is set, including a list of lines and a JSON-like string, so equality after
        // reopening shows the whole item survives storage.
        RememberedItem sword = new RememberedItem("minecraft:iron_sword", 1, "Blade", 4, "sharpness", "combat",
            List.of("Blade", "+6 Attack"), true, 12, 250, "{\"banner\":[]}");
        repository.observeAndForget(container(OVERWORLD, 1, 7, sword), List.of());
        repository.observeAndForget(container(OVERWORLD, 2, 8), List.of());
        repository.setContainerWhitelistQuery(scope(1), "diamond");
        repository.setContainerWhitelistQuery(scope(2), "iron");
        // Setting an empty query clears it: reading gives "", and the map and the whitelisted page
        // leave scope 2 out.
        repository.setContainerWhitelistQuery(scope(2), "");
        repository.setContainerWhitelistHidden(scope(1), true);
        repository.setContainerWhitelistHidden(scope(2), true);
        // Only the last flag value counts, so scope 2 is not hidden.
        repository.setContainerWhitelistHidden(scope(2), false);
        repository.setSearchResultCollapsed(scope(2), true);
        repository.putMetadataValue(WORLD, "locator_mode", "REMOVE");

        // A fresh repository on the same folder has to find everything through the files alone.
        StorageRepository reopened = new StorageRepository(dir);
        RememberedContainer stored = reopened.load(scope(1)).orElseThrow();
        assertEquals(List.of(sword), stored.items());
        assertEquals(7, stored.lastSeenEpochMillis());
        assertEquals("chest", stored.containerType());
        assertEquals("diamond", reopened.containerWhitelistQuery(scope(1)));
        assertEquals("", reopened.containerWhitelistQuery(scope(2)));
        assertEquals(Map.of(scope(1), "diamond"), reopened.containerWhitelistQueries(WORLD, List.of(scope(1), scope(2))));
        assertEquals(List.of(1), xs(reopened.whitelistedContainersPage(WORLD, null, 10, 0).results()));
        assertEquals(Set.of(scope(1)), reopened.hiddenContainerWhitelistScopes(WORLD));
        assertEquals(Set.of(scope(2)), reopened.collapsedSearchResultScopes(WORLD));
        assertEquals(Optional.of("REMOVE"), reopened.metadataValue(WORLD, "locator_mode"));
        // Metadata is kept per world.
        assertEquals(Optional.empty(), reopened.metadataValue("world:Other", "locator_mode"));
    }

    @Test
    void backfillFillsOnlyBlankCategoryText() throws IOException {
        StorageRepository repository = new StorageRepository(dir);
        // Stone already has category text, while the two items built by item() have it blank.
        RememberedItem stone = new RememberedItem("minecraft:stone", 1, "Stone", 1, "", "building blocks", List.of(), false, 0, 0);
        repository.observeAndForget(container(OVERWORLD, 1, 5, item("minecraft:dirt", 0), stone, item("minecraft:clay", 2)), List.of());
        assertEquals(Set.of("minecraft:dirt", "minecraft:clay"), repository.itemIdsMissingCategorySearchText(WORLD));

        // Dirt gets its text and stone keeps "building blocks" although the map offers "other".
        // Clay is absent from the map and stays blank.
        repository.backfillCategorySearchText(WORLD, Map.of("minecraft:dirt", "natural blocks", "minecraft:stone", "other"));

        StorageRepository reopened = new StorageRepository(dir);
        assertEquals(Set.of("minecraft:clay"), reopened.itemIdsMissingCategorySearchText(WORLD));
        RememberedContainer stored = reopened.load(scope(1)).orElseThrow();
        assertEquals(List.of("natural blocks", "building blocks", ""), stored.items().stream().map(RememberedItem::categorySearchText).toList());
        // Backfilling leaves the last-seen time unchanged.
        assertEquals(5, stored.lastSeenEpochMillis());
    }

    @Test
    void corruptFileGivesIOException() throws IOException {
        // Writing metadata makes the repository create its files, which are then all overwritten
        // with truncated JSON.
        new StorageRepository(dir).putMetadataValue(WORLD, "key", "value");
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                Files.writeString(file, "{\"worlds\": [oops");
            }
        }
        // Opening the repository does not throw, but reading metadata and writing a flag do.
        StorageRepository repository = new StorageRepository(dir);
        assertThrows(IOException.class, () -> repository.metadataValue(WORLD, "key"));
        assertThrows(IOException.class, () -> repository.setSearchResultCollapsed(scope(1), true));
    }
}
