/*
 * Stores, per world key, remembered container snapshots plus per-container whitelist queries,
 * hidden and collapsed flags, and free string metadata. Every public query and update first goes
 * through worlds(), which loads the JSON into a map of World objects on first use. Reads use
 * world(), which hands back an empty throwaway World for an unknown key so nothing is created.
 * Updates other than backfillCategorySearchText use writableWorld() to insert one and then call
 * save(). Listings sort a copy of a world's containers with ordered() and cut it into pages with
 * page(). On disk the Stored records drop the world key from every scope, and toWorld puts it back
 * from the map key.
 */
package com.dalnetro.storage;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps every world's remembered containers, whitelist queries, card states and metadata in one
 * JSON file in the storage directory. The file is read once and cached; every write rewrites it
 * whole. Methods are synchronized because the writer, loader and client threads all call them.
 */
public final class StorageRepository {
    /**
     * Also the base of the temporary name that save writes first, so storage.json.tmp sits beside
     * the real file.
     */
    private static final String FILE_NAME = "storage.json";
    private static final Gson GSON = new Gson();

    /**
     * Resolved once in the constructor; nothing touches the disk until the first call, and the
     * parent directory is created by worlds() or save().
     */
    private final Path file;
    /**
     * Null until the first load and again after a failed save; save() reads this field directly,
     * so each caller loads it first through world() or writableWorld(), as every mutator here
     * does.
     */
    private Map<String, World> worlds;

    public StorageRepository(Path storageDirectory) {
        this.file = Objects.requireNonNull(storageDirectory, "storageDirectory").resolve(FILE_NAME);
    }

    /**
     * A viewer position in block coordinates; ordered() compares it with each container's block
     * centre, and only containers whose dimensionId equals this one are ranked by distance.
     */
    public record DistanceReference(String dimensionId, double x, double y, double z) {
    }

    /**
     * nextOffset is the offset to pass for the following page, and hasMore is true only when rows
     * remain after this one.
     */
    public record SearchPage<T>(List<T> results, boolean hasMore, int nextOffset) {
    }

    /**
     * A copy, so callers cannot change the cached list; entries keep insertion order, since
     * observeAndForget appends, not the display order of ordered().
     */
    public synchronized List<RememberedContainer> all(String worldKey) throws IOException {
        return List.copyOf(world(worldKey).containers);
    }

    /**
     * A linear scan; an unknown world gives an empty Optional without creating an entry.
     */
    public synchronized Optional<RememberedContainer> load(StorageScope scope) throws IOException {
        return world(scope.worldKey()).containers.stream().filter(container -> container.scope().equals(scope)).findFirst();
    }

    /**
     * Containers in the reference's dimension come first, nearest block centre first; the rest
     * follow, most recently seen first. A null reference orders everything by recency.
     */
    public synchronized SearchPage<RememberedContainer> allPage(String worldKey, DistanceReference reference, int limit, int offset) throws IOException {
        // Every call sorts all containers afresh, so consecutive pages line up only if nothing was
        // stored or forgotten between the calls.
        return page(ordered(worldKey, reference), limit, offset);
    }

    /**
     * One row per matching item, containers in allPage order and items in slot order. Offsets
     * count rows, not containers.
     */
    public synchronized SearchPage<SearchResult> searchPage(String worldKey, String query, DistanceReference reference, int limit, int offset) throws IOException {
        // Parsed once per call and then applied to every item of every container.
        SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(query);
        List<SearchResult> rows = new ArrayList<>();
        // A container with several matching items yields several rows, kept together at its sorted
        // position.
        for (RememberedContainer container : ordered(worldKey, reference)) {
            for (RememberedItem item : container.items()) {
                if (item.matches(parsedQuery)) {
                    rows.add(new SearchResult(container, item));
                }
            }
        }
        // Paging after flattening means a page can start or end in the middle of one container's
        // items.
        return page(rows, limit, offset);
    }

    public synchronized SearchPage<RememberedContainer> whitelistedContainersPage(String worldKey, DistanceReference reference, int limit, int offset) throws IOException {
        Map<StorageScope, String> whitelists = world(worldKey).whitelists;
        // Starts from the containers, so a whitelist stored for a scope with no remembered
        // container never shows up here.
        return page(ordered(worldKey, reference).stream().filter(container -> whitelists.containsKey(container.scope())).toList(), limit, offset);
    }

    /**
     * Forgets the given scopes, then stores the container under its own scope, replacing any
     * earlier snapshot there but keeping that scope's whitelist.
     */
    public synchronized void observeAndForget(RememberedContainer container, Collection<StorageScope> forgottenScopes) throws IOException {
        // Loads the cache if needed and creates the world entry, which save() then writes out.
        World world = writableWorld(container.worldKey());
        // Runs before the insert, so if the container's own scope is among forgottenScopes, its
        // whitelist and hidden flag are dropped while the new snapshot is still stored.
        forget(world, forgottenScopes);
        // Keeps at most one snapshot per scope; the new one is appended, so it moves to the end of
        // the stored order.
        world.containers.removeIf(existing -> existing.scope().equals(container.scope()));
        world.containers.add(container);
        save();
    }

    public synchronized void forget(StorageScope scope) throws IOException {
        // A one-element list through forgetAll, so single and bulk forgetting share the same
        // removal and save.
        forgetAll(scope.worldKey(), List.of(scope));
    }

    public synchronized void forgetAll(String worldKey, Collection<StorageScope> scopes) throws IOException {
        forget(writableWorld(worldKey), scopes);
        save();
    }

    public synchronized String containerWhitelistQuery(StorageScope scope) throws IOException {
        // The empty string for no query matches setContainerWhitelistQuery, which removes the
        // entry when given an empty string, so the two round-trip.
        return world(scope.worldKey()).whitelists.getOrDefault(scope, "");
    }

    /**
     * Only scopes that have a whitelist query appear in the result.
     */
    public synchronized Map<StorageScope, String> containerWhitelistQueries(String worldKey, Collection<StorageScope> scopes) throws IOException {
        Map<StorageScope, String> whitelists = world(worldKey).whitelists;
        Map<StorageScope, String> result = new HashMap<>();
        // Lookups use the full scope including its world key, so a scope from another world simply
        // misses, and duplicate scopes collapse into one key.
        for (StorageScope scope : scopes) {
            String query = whitelists.get(scope);
            if (query != null) {
                result.put(scope, query);
            }
        }
        return result;
    }

    public synchronized void setContainerWhitelistQuery(StorageScope scope, String query) throws IOException {
        World world = writableWorld(scope.worldKey());
        // Null and empty both delete; a query of only spaces is not empty and is kept.
        if (query == null || query.isEmpty()) {
            world.whitelists.remove(scope);
        } else {
            world.whitelists.put(scope, query);
        }
        save();
    }

    public synchronized Set<StorageScope> hiddenContainerWhitelistScopes(String worldKey) throws IOException {
        // An immutable copy, so later toggles do not show through the returned set.
        return Set.copyOf(world(worldKey).hiddenWhitelists);
    }

    public synchronized void setContainerWhitelistHidden(StorageScope scope, boolean hidden) throws IOException {
        // Adding a scope already present or removing an absent one changes nothing, but the file
        // is still rewritten.
        setPresent(writableWorld(scope.worldKey()).hiddenWhitelists, scope, hidden);
        save();
    }

    public synchronized Set<StorageScope> collapsedSearchResultScopes(String worldKey) throws IOException {
        return Set.copyOf(world(worldKey).collapsed);
    }

    public synchronized void setSearchResultCollapsed(StorageScope scope, boolean collapsed) throws IOException {
        setPresent(writableWorld(scope.worldKey()).collapsed, scope, collapsed);
        save();
    }

    public synchronized Optional<String> metadataValue(String worldKey, String key) throws IOException {
        // A missing world or key gives an empty Optional; nothing is created.
        return Optional.ofNullable(world(worldKey).metadata.get(key));
    }

    public synchronized void putMetadataValue(String worldKey, String key, String value) throws IOException {
        // Overwrites any earlier value stored under the key.
        writableWorld(worldKey).metadata.put(key, value);
        save();
    }

    public synchronized Set<String> itemIdsMissingCategorySearchText(String worldKey) throws IOException {
        // A TreeSet, so each id appears once and in sorted order however many items carry it.
        Set<String> itemIds = new TreeSet<>();
        for (RememberedContainer container : world(worldKey).containers) {
            for (RememberedItem item : container.items()) {
                // isBlank treats whitespace-only text as missing, the same test the backfill
                // applies.
                if (item.categorySearchText().isBlank()) {
                    itemIds.add(item.itemId());
                }
            }
        }
        return itemIds;
    }

    /**
     * Gives blank-category items whose id is in the map that category text. Timestamps stay, and
     * the file is only rewritten when an item changed.
     */
    public synchronized void backfillCategorySearchText(String worldKey, Map<String, String> categorySearchTextsByItemId) throws IOException {
        // Uses world(), not writableWorld(): for an unknown key this walks an empty throwaway
        // World, finds nothing to change and never saves.
        List<RememberedContainer> containers = world(worldKey).containers;
        boolean changed = false;
        // An index loop, so containers.set can replace a changed container in place and keep the
        // stored order.
        for (int index = 0; index < containers.size(); index++) {
            RememberedContainer container = containers.get(index);
            List<RememberedItem> items = new ArrayList<>();
            boolean containerChanged = false;
            for (RememberedItem item : container.items()) {
                String text = categorySearchTextsByItemId.get(item.itemId());
                // Both sides must be non-blank: an item with "" and a map entry
                // "minecraft:food_and_drinks" is filled, while a map entry of "  " leaves it
                // blank.
                if (item.categorySearchText().isBlank() && text != null && !text.isBlank()) {
                    // Copies every other field unchanged; only categorySearchText is new.
                    item = new RememberedItem(item.itemId(), item.count(), item.displayName(), item.slotIndex(), item.extraSearchText(), text, item.tooltipLines(), item.hasGlint(), item.damageValue(), item.maxDamage(), item.visualComponentsJson());
                    containerChanged = true;
                }
                items.add(item);
            }
            if (containerChanged) {
                // A container is replaced only when one of its items changed, and its
                // lastSeenEpochMillis is passed through as it was.
                containers.set(index, container.withItems(container.lastSeenEpochMillis(), items));
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    private List<RememberedContainer> ordered(String worldKey, DistanceReference reference) throws IOException {
        // Largest timestamp first; this is also the tie breaker in the distance order.
        Comparator<RememberedContainer> recent = Comparator.comparingLong(RememberedContainer::lastSeenEpochMillis).reversed();
        Comparator<RememberedContainer> order = recent;
        if (reference != null) {
            // false sorts before true, so containers in the reference's dimension come first, and
            // the others all get distance 0 and fall through to recency. With the reference in the
            // overworld at (0, 64, 0), a barrel at 4,64,0 scores 4.5²+0.5²+0.5² = 20.75 and one at
            // 30,64,0 scores 930.75, and a nether container follows both.
            order = Comparator.comparing((RememberedContainer container) -> !container.dimensionId().equals(reference.dimensionId()))
                .thenComparingDouble(container -> container.dimensionId().equals(reference.dimensionId()) ? distanceSquared(container, reference) : 0)
                .thenComparing(recent);
        }
        // Sorts a copy, so the stored list keeps its insertion order.
        List<RememberedContainer> containers = new ArrayList<>(world(worldKey).containers);
        containers.sort(order);
        return containers;
    }

    private static double distanceSquared(RememberedContainer container, DistanceReference reference) {
        // The 0.5 offsets measure from the block's centre rather than its corner.
        double dx = container.x() + 0.5D - reference.x();
        double dy = container.y() + 0.5D - reference.y();
        double dz = container.z() + 0.5D - reference.z();
        // The squared distance is enough for ordering and skips the square root.
        return dx * dx + dy * dy + dz * dz;
    }

    private static <T> SearchPage<T> page(List<T> rows, int limit, int offset) {
        // With 25 rows and limit 10, offset 20 gives rows 20 to 24, hasMore false and nextOffset
        // 25; offset 30 clamps from to 25 and returns an empty page with nextOffset 30. Offset and
        // limit must not be negative, or subList throws.
        int from = Math.min(offset, rows.size());
        int to = Math.min(rows.size(), from + limit);
        // List.copyOf detaches the page from the sorted list it was cut from.
        return new SearchPage<>(List.copyOf(rows.subList(from, to)), to < rows.size(), offset + to - from);
    }

    /**
     * A forgotten container takes its whitelist query and hidden flag with it, as the search
     * screen assumes when it forgets a card. The collapsed flag stays with the collapsed store.
     */
    private static void forget(World world, Collection<StorageScope> scopes) {
        // A HashSet gives constant-time lookups in the removals below; duplicates in the argument
        // are harmless.
        Set<StorageScope> removed = new HashSet<>(scopes);
        world.containers.removeIf(existing -> removed.contains(existing.scope()));
        // Removing from keySet removes the map entries themselves.
        world.whitelists.keySet().removeAll(removed);
        world.hiddenWhitelists.removeAll(removed);
    }

    private static void setPresent(Set<StorageScope> scopes, StorageScope scope, boolean present) {
        if (present) {
            scopes.add(scope);
        } else {
            scopes.remove(scope);
        }
    }

    private World world(String worldKey) throws IOException {
        World world = worlds().get(worldKey);
        // Missing worlds are not added to the map, so reads of an unknown key leave both the cache
        // and the file unchanged.
        return world == null ? new World() : world;
    }

    private World writableWorld(String worldKey) throws IOException {
        // Inserts an empty World that the following save() writes, even if the update itself then
        // changes nothing in it.
        return worlds().computeIfAbsent(worldKey, ignored -> new World());
    }

    private Map<String, World> worlds() throws IOException {
        if (worlds != null) {
            return worlds;
        }
        // With no file yet, the cache starts empty and the directory is created, but nothing is
        // written until the first save().
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            worlds = new LinkedHashMap<>();
            return worlds;
        }
        // An IOException from opening or reading passes through as it is; only RuntimeExceptions,
        // such as Gson parse errors or a missing worlds field reaching toWorlds, are wrapped
        // below.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            StoredData stored = GSON.fromJson(reader, StoredData.class);
            // Gson returns null when the reader holds no JSON at all, and that case is reported as
            // an error rather than read as no data.
            if (stored == null) {
                throw new IOException("Empty storage file " + file);
            }
            // Assigned only after a full parse, so on any failure the field stays null and the
            // next call reads the file again.
            worlds = stored.toWorlds();
            return worlds;
        } catch (RuntimeException exception) {
            throw new IOException("Corrupt storage file " + file, exception);
        }
    }

    /**
     * Writes to a temporary file first and moves it over the old one. On failure the cache is
     * dropped, so the next call rereads what is really on disk.
     */
    private void save() throws IOException {
        // A fixed sibling name in the same directory, so the move below stays within one
        // directory.
        Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                // The whole cache is written, every world and not just the one that changed.
                GSON.toJson(StoredData.from(worlds), writer);
            }
            // ATOMIC_MOVE means the file is replaced in one step, never left half written; where
            // the file system cannot move atomically, Files.move throws, which lands in the catch
            // below.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException exception) {
            // Dropping the cache also discards the change made in memory before this save.
            worlds = null;
            // RuntimeExceptions from Gson are wrapped, so callers only have to handle IOException.
            throw exception instanceof IOException ioException ? ioException : new IOException(exception);
        }
    }

    /**
     * The in-memory form of one world; every scope in it carries the world key, unlike the Stored
     * records.
     */
    private static final class World {
        /**
         * Insertion order here is what all() returns and what the file keeps.
         */
        private final List<RememberedContainer> containers = new ArrayList<>();
        private final Map<StorageScope, String> whitelists = new LinkedHashMap<>();
        private final Set<StorageScope> hiddenWhitelists = new LinkedHashSet<>();
        /**
         * Kept apart from the containers, so these flags outlive forget().
         */
        private final Set<StorageScope> collapsed = new LinkedHashSet<>();
        private final Map<String, String> metadata = new LinkedHashMap<>();
    }

    /**
     * The file's layout: {"worlds": {worldKey: StoredWorld}}. Scopes inside a world are stored
     * without their world key.
     */
    private record StoredData(Map<String, StoredWorld> worlds) {
        static StoredData from(Map<String, World> worlds) {
            Map<String, StoredWorld> stored = new LinkedHashMap<>();
            // A LinkedHashMap, so the file lists worlds in the cache's order.
            worlds.forEach((worldKey, world) -> stored.put(worldKey, StoredWorld.from(world)));
            return new StoredData(stored);
        }

        Map<String, World> toWorlds() {
            Map<String, World> result = new LinkedHashMap<>();
            worlds.forEach((worldKey, world) -> result.put(worldKey, world.toWorld(worldKey)));
            return result;
        }
    }

    private record StoredWorld(List<StoredContainer> containers, List<StoredWhitelist> whitelists, List<StoredPosition> hiddenWhitelists, List<StoredPosition> collapsed, Map<String, String> metadata) {
        static StoredWorld from(World world) {
            // Scopes become StoredPosition values without their world key; metadata is passed as
            // the live map and serialized as it is.
            return new StoredWorld(
                world.containers.stream().map(StoredContainer::from).toList(),
                world.whitelists.entrySet().stream().map(entry -> new StoredWhitelist(StoredPosition.from(entry.getKey()), entry.getValue())).toList(),
                world.hiddenWhitelists.stream().map(StoredPosition::from).toList(),
                world.collapsed.stream().map(StoredPosition::from).toList(),
                world.metadata);
        }

        World toWorld(String worldKey) {
            World world = new World();
            // Every entry gets the world key of the map entry it sits under.
            containers.forEach(container -> world.containers.add(container.toContainer(worldKey)));
            // If the file lists one position twice, the later query wins; duplicate containers, by
            // contrast, are all kept.
            whitelists.forEach(whitelist -> world.whitelists.put(whitelist.position().toScope(worldKey), whitelist.query()));
            hiddenWhitelists.forEach(position -> world.hiddenWhitelists.add(position.toScope(worldKey)));
            collapsed.forEach(position -> world.collapsed.add(position.toScope(worldKey)));
            world.metadata.putAll(metadata);
            return world;
        }
    }

    private record StoredPosition(String dimensionId, int x, int y, int z) {
        static StoredPosition from(StorageScope scope) {
            return new StoredPosition(scope.dimensionId(), scope.x(), scope.y(), scope.z());
        }

        /**
         * Rebuilds the full scope from the enclosing world's key.
         */
        StorageScope toScope(String worldKey) {
            return new StorageScope(worldKey, dimensionId, x, y, z);
        }
    }

    private record StoredWhitelist(StoredPosition position, String query) {
    }

    /**
     * Items are stored as RememberedItem values directly, so their JSON form follows that type's
     * fields.
     */
    private record StoredContainer(String dimensionId, int x, int y, int z, String containerType, long lastSeenEpochMillis, List<RememberedItem> items) {
        static StoredContainer from(RememberedContainer container) {
            return new StoredContainer(container.dimensionId(), container.x(), container.y(), container.z(), container.containerType(), container.lastSeenEpochMillis(), container.items());
        }

        RememberedContainer toContainer(String worldKey) {
            return new RememberedContainer(worldKey, dimensionId, x, y, z, containerType, lastSeenEpochMillis, items);
        }
    }
}
