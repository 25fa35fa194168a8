/*
 * Checks remembered containers against the blocks the client actually has loaded and forgets the
 * ones that no longer match. When the world key changes, tick clears all per-world state and has
 * one daemon thread read every remembered container for that world. The result is passed back
 * through a synchronized list tagged with a generation number and applied on the tick thread.
 * After that, each tick validates up to four chunks queued by load events and scans up to 128
 * remembered containers to cover chunks that were already loaded. Stale scopes go to the write
 * queue, and if a locator target pointed at one, the next locator is selected.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

final class StaleContainerValidationController implements AutoCloseable {
    /**
     * Bounds the catch-up scan, so 1000 containers take 8 ticks: seven full ticks of 128 cover
     * 896, and the eighth covers the last 104.
     */
    private static final int INITIAL_SCAN_CONTAINERS_PER_TICK = 128;
    /**
     * Counts only chunks that are actually validated, so chunks that were already validated are
     * drained without using up this budget.
     */
    private static final int CHUNK_VALIDATIONS_PER_TICK = 4;

    private final StorageRepository repository;
    private final StorageWriteQueue writeQueue;
    private final LocatorTargetController locatorTargets;
    private final BiConsumer<Minecraft, List<StorageScope>> selectNextLocator;
    private final ExecutorService loader;
    /**
     * Handoff from the loader thread to the tick thread; every access synchronizes on the list
     * itself.
     */
    private final List<LoadedContainers> loadedContainers = new ArrayList<>();
    /**
     * Insertion order keeps chunks in the order they loaded, and a chunk that loads twice is
     * queued only once.
     */
    private final Set<ChunkKey> pendingChunks = new LinkedHashSet<>();
    /**
     * Chunks checked since they last loaded; unloading removes a key, so the chunk is checked
     * again when it reloads.
     */
    private final Set<ChunkKey> validatedChunks = new HashSet<>();

    private String activeWorldKey;
    /**
     * Bumped on every world switch; a loader result carrying an older value is discarded in
     * applyLoadedContainers.
     */
    private int loadGeneration;
    /**
     * Stays empty until a loader result is applied; while it is empty, queued chunks wait instead
     * of being drained.
     */
    private Map<ChunkKey, List<RememberedContainer>> containersByChunk = Map.of();
    private List<RememberedContainer> initialScanContainers = List.of();
    private int initialScanCursor;

    StaleContainerValidationController(
            StorageRepository repository,
            StorageWriteQueue writeQueue,
            LocatorTargetController locatorTargets,
            BiConsumer<Minecraft, List<StorageScope>> selectNextLocator) {
        this.repository = repository;
        this.writeQueue = writeQueue;
        this.locatorTargets = locatorTargets;
        this.selectNextLocator = selectNextLocator;
        // A single thread runs loads in submission order, and the daemon flag keeps it from
        // holding the JVM open.
        this.loader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "DalneTro Stale Container Loader");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * World-switch handling comes first so a result from the previous world can never be applied
     * to the new one. Chunk validation runs before the initial scan so the scan skips chunks that
     * were just validated.
     */
    void tick(Minecraft client) {
        if (client.level == null) {
            clearActiveWorld();
            return;
        }

        String worldKey = StorageKeys.worldKey(client);
        // activeWorldKey is null after clearActiveWorld, so the first tick that has a level always
        // starts a load.
        if (!worldKey.equals(activeWorldKey)) {
            startLoad(worldKey);
        }
        applyLoadedContainers();
        validatePendingChunks(client);
        scanInitiallyLoadedContainers(client);
    }

    void handleChunkLoaded(Minecraft client, ClientLevel level, LevelChunk chunk) {
        if (client.level != level) {
            return;
        }
        pendingChunks.add(new ChunkKey(StorageKeys.dimensionKey(client), chunk.getPos().pack()));
    }

    void handleChunkUnloaded(Minecraft client, ClientLevel level, LevelChunk chunk) {
        if (client.level != level) {
            return;
        }
        // Dropping the key from validatedChunks lets a later load of the same chunk be validated
        // afresh.
        ChunkKey key = new ChunkKey(StorageKeys.dimensionKey(client), chunk.getPos().pack());
        pendingChunks.remove(key);
        validatedChunks.remove(key);
    }

    @Override
    public void close() {
        // shutdown lets a running load finish, and any later startLoad submission is rejected.
        loader.shutdown();
    }

    private void startLoad(String worldKey) {
        activeWorldKey = worldKey;
        loadGeneration++;
        containersByChunk = Map.of();
        initialScanContainers = List.of();
        initialScanCursor = 0;
        pendingChunks.clear();
        validatedChunks.clear();
        // The generation is captured in a local so the task carries the value at submit time, not
        // a later increment.
        int generation = loadGeneration;
        try {
            loader.execute(() -> loadContainers(worldKey, generation));
        } catch (RejectedExecutionException ignored) {
            // The loader is shut down; stale validation remains idle.
        }
    }

    private void loadContainers(String worldKey, int generation) {
        try {
            // Runs on the loader thread and touches only the repository and the synchronized list,
            // never the tick-thread fields.
            List<RememberedContainer> containers = repository.all(worldKey);
            synchronized (loadedContainers) {
                loadedContainers.add(new LoadedContainers(generation, worldKey, containers));
            }
        } catch (IOException ignored) {
            // Read failures leave the world's remembered data untouched; the next world load can retry.
        }
    }

    private void applyLoadedContainers() {
        LoadedContainers newest = null;
        synchronized (loadedContainers) {
            for (LoadedContainers containers : loadedContainers) {
                // Keeps the last matching entry; entries from older generations or other worlds
                // are discarded by the clear below.
                if (containers.generation() == loadGeneration
                        && containers.worldKey().equals(activeWorldKey)) {
                    newest = containers;
                }
            }
            loadedContainers.clear();
        }

        if (newest == null) {
            return;
        }
        // The map and the scan list come from the same snapshot, but the map omits ender chests.
        containersByChunk = containersByChunk(newest.containers());
        initialScanContainers = newest.containers();
        initialScanCursor = 0;
    }

    private void validatePendingChunks(Minecraft client) {
        if (containersByChunk.isEmpty() || pendingChunks.isEmpty()) {
            return;
        }

        int validations = 0;
        Iterator<ChunkKey> iterator = pendingChunks.iterator();
        while (iterator.hasNext() && validations < CHUNK_VALIDATIONS_PER_TICK) {
            ChunkKey key = iterator.next();
            iterator.remove();
            if (validatedChunks.add(key)) {
                // A chunk with no remembered containers gets an empty list but still counts toward
                // the four validations.
                validateContainers(client, containersByChunk.getOrDefault(key, List.of()));
                validations++;
            }
        }
    }

    private void scanInitiallyLoadedContainers(Minecraft client) {
        if (initialScanCursor >= initialScanContainers.size()) {
            return;
        }

        int scanned = 0;
        while (initialScanCursor < initialScanContainers.size()
                && scanned < INITIAL_SCAN_CONTAINERS_PER_TICK) {
            RememberedContainer container = initialScanContainers.get(initialScanCursor++);
            scanned++;
            // Ender chests are skipped here just as containersByChunk omits them, and entries from
            // another world are ignored.
            if (!container.worldKey().equals(activeWorldKey) || EnderChestStorage.isEnderChest(container)) {
                continue;
            }

            ChunkKey key = keyFor(container);
            // This only reads validatedChunks, so a container checked here is checked again if its
            // chunk later sends a load event.
            if (validatedChunks.contains(key)) {
                continue;
            }

            // A freshly selected world may begin with chunks already loaded and emit no later load event.
            RememberedContainerValidator.ValidationResult validation = validate(client, container);
            if (validation == RememberedContainerValidator.ValidationResult.STALE) {
                // Each stale container is forgotten on its own, not batched like
                // validateContainers does.
                forgetStaleScopes(client, List.of(container.scope()));
            }
        }
    }

    private void validateContainers(Minecraft client, List<RememberedContainer> containers) {
        if (containers.isEmpty()) {
            return;
        }
        List<StorageScope> staleScopes = new ArrayList<>();
        for (RememberedContainer container : containers) {
            if (validate(client, container) == RememberedContainerValidator.ValidationResult.STALE) {
                staleScopes.add(container.scope());
            }
        }
        forgetStaleScopes(client, staleScopes);
    }

    private RememberedContainerValidator.ValidationResult validate(Minecraft client, RememberedContainer container) {
        // With no level the result is UNKNOWN, never STALE, so nothing is forgotten.
        if (client.level == null) {
            return RememberedContainerValidator.ValidationResult.UNKNOWN;
        }
        return RememberedContainerValidator.validate(
                container, StorageKeys.worldKey(client), StorageKeys.dimensionKey(client), client.level);
    }

    private void forgetStaleScopes(Minecraft client, List<StorageScope> staleScopes) {
        if (staleScopes.isEmpty() || activeWorldKey == null) {
            return;
        }
        // Duplicate scopes are collapsed, so a scope listed twice is forgotten and invalidated
        // once.
        List<StorageScope> distinctScopes = staleScopes.stream().distinct().toList();
        writeQueue.forgetAll(activeWorldKey, distinctScopes);
        // If any scope was the locator target, the selector receives the whole stale list, not
        // just the invalidated scope.
        locatorTargets.invalidateAny(distinctScopes)
                .ifPresent(invalidatedScope -> selectNextLocator.accept(client, distinctScopes));
    }

    /**
     * loadGeneration is left unchanged; the next startLoad bumps it, so any result still in flight
     * is discarded then.
     */
    private void clearActiveWorld() {
        activeWorldKey = null;
        containersByChunk = Map.of();
        initialScanContainers = List.of();
        initialScanCursor = 0;
        pendingChunks.clear();
        validatedChunks.clear();
    }

    private static Map<ChunkKey, List<RememberedContainer>> containersByChunk(
            List<RememberedContainer> containers) {
        Map<ChunkKey, List<RememberedContainer>> result = new HashMap<>();
        for (RememberedContainer container : containers) {
            if (EnderChestStorage.isEnderChest(container)) {
                continue;
            }
            // Containers are grouped per chunk so one chunk load validates all of its containers
            // in a single call.
            result.computeIfAbsent(keyFor(container), key -> new ArrayList<>()).add(container);
        }
        return result;
    }

    private static ChunkKey keyFor(RememberedContainer container) {
        // blockToSectionCoord divides by 16 rounding down, so block x 17 gives chunk 1 and x -1
        // gives chunk -1.
        int chunkX = SectionPos.blockToSectionCoord(container.x());
        int chunkZ = SectionPos.blockToSectionCoord(container.z());
        // Keys use the container's stored dimensionId, so they match chunk-event keys only when
        // this equals StorageKeys.dimensionKey for the same dimension.
        return new ChunkKey(container.dimensionId(), ChunkPos.pack(chunkX, chunkZ));
    }

    private record LoadedContainers(
            int generation,
            String worldKey,
            List<RememberedContainer> containers) {
        private LoadedContainers {
            // The immutable copy is made on the loader thread, so the list the tick thread reads
            // cannot change afterward.
            containers = List.copyOf(containers);
        }
    }

    /**
     * pos is the chunk's x and z packed into one long by ChunkPos.pack.
     */
    private record ChunkKey(String dimensionId, long pos) {
    }
}
