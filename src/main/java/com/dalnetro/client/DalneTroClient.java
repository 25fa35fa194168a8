/*
 * Client entry point that builds the container-memory services, registers input, block-use, chunk,
 * render, tick and shutdown hooks, and keeps the storage locator in step with the current world.
 * Each client tick runs the observation and stale-container controllers, then prunes an invalid
 * locator target, syncs a waypoint to it and refreshes the set of highlighted containers.
 * Nearest-match selection and highlight loading read the repository on one background thread and
 * post their results back with client.execute. There, a generation counter and the world,
 * dimension and query are checked again, and outdated results are dropped. During level rendering,
 * collectLocatorGlow draws pulsing outline boxes around the active target and the highlighted
 * containers.
 */
package com.dalnetro.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;
import net.minecraft.world.waypoints.WaypointStyleAsset;
import net.minecraft.world.waypoints.WaypointStyleAssets;
import org.lwjgl.glfw.GLFW;

/**
 * Static helpers read the instance stored in activeClient, so they return empty values or do
 * nothing until onInitializeClient has run.
 */
public final class DalneTroClient implements ClientModInitializer {
    public static final String MOD_ID = "dalnetro";

    /**
     * nameUUIDFromBytes is deterministic, so track, update and untrack calls all refer to the same
     * waypoint on every run.
     */
    private static final UUID LOCATOR_WAYPOINT_ID = UUID.nameUUIDFromBytes("dalnetro:active-container".getBytes(StandardCharsets.UTF_8));
    private static final int LOCATOR_COLOR = 0xFFFFFFFF;
    /**
     * Waypoint style key in this mod's namespace under the waypoint style asset root, used by
     * locatorIcon.
     */
    private static final ResourceKey<WaypointStyleAsset> LOCATOR_STYLE = ResourceKey.create(
            WaypointStyleAssets.ROOT_ID,
            Identifier.fromNamespaceAndPath(MOD_ID, "container")
    );
    /**
     * Length of one full sine cycle of the glow pulse in collectLocatorGlow.
     */
    private static final long LOCATOR_HIGHLIGHT_PULSE_MILLIS = 1_200L;
    /**
     * Caps the candidates asked for by each highlight query; the matching query and the whitelist
     * query are limited separately before merging.
     */
    private static final int HIGHLIGHT_ALL_MATCHING_LIMIT = 100;
    /**
     * 64 is 8 squared, so a highlight reload with an unchanged request key happens only after the
     * player has moved at least 8 blocks from the last reference point.
     */
    private static final double HIGHLIGHT_REFRESH_DISTANCE_SQUARED = 64.0D;
    /**
     * The first three values colour the halo and primary boxes; the last three colour the thin
     * inner edge box.
     */
    private static final HighlightColors WAYPOINT_HIGHLIGHT_COLORS =
            new HighlightColors(74, 215, 255, 255, 255, 255);
    private static final HighlightColors MATCHING_HIGHLIGHT_COLORS =
            new HighlightColors(86, 224, 122, 188, 255, 202);
    private static final HighlightColors WHITELIST_ACCEPTS_HIGHLIGHT_COLORS =
            new HighlightColors(255, 255, 255, 255, 255, 255);
    private static final HighlightColors WHITELIST_BLOCKED_HIGHLIGHT_COLORS =
            new HighlightColors(255, 184, 77, 255, 220, 140);

    /**
     * Static copy used by handleClientBlockStateChanged and activeContainerScope, which are called
     * without an instance.
     */
    private static StorageObservationController activeObservationController;
    private static DalneTroClient activeClient;

    private StorageRepository repository;
    private StorageWriteQueue writeQueue;
    private CollapsedSearchResultStore collapsedSearchResults;
    private LocatorPreferenceStore locatorPreferences;
    private StorageObservationController observationController;
    private StaleContainerValidationController staleContainerValidationController;
    private LocatorTargetController locatorTargets;
    private ExecutorService locatorSelectionLoader;
    private KeyMapping openSearchKey;
    private ClientWaypointManager waypointManager;
    /**
     * True once trackWaypoint has been sent to waypointManager; later position changes then go
     * through updateWaypoint instead.
     */
    private boolean waypointTracked;
    /**
     * Never null, because updateSharedSearchQuery maps null to an empty string before storing it.
     */
    private String lastSearchQuery = "";
    /**
     * Incremented for each nearest-match request; applyNearestMatchingLocator drops results whose
     * captured generation is older.
     */
    private int locatorSelectionGeneration;
    /**
     * Incremented for each highlight request and on every repository change, so any highlight
     * result already in flight is discarded when applied.
     */
    private int locatorHighlightGeneration;
    /**
     * Cache of the last submitted highlight request and player position;
     * refreshHighlightAllMatchingIfNeeded skips work while both are unchanged within the distance
     * threshold.
     */
    private HighlightRequestKey lastHighlightRequestKey;
    private StorageRepository.DistanceReference lastHighlightReference;

    @Override
    public void onInitializeClient() {
        activeClient = this;
        // The per-mod folder under the config directory is shared by the repository and the
        // collapsed-result store.
        Path storageDirectory = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
        repository = new StorageRepository(storageDirectory);
        writeQueue = new StorageWriteQueue(repository, this::handleRepositoryChanged);
        collapsedSearchResults = new CollapsedSearchResultStore(repository, storageDirectory);
        locatorPreferences = new LocatorPreferenceStore(repository);
        locatorTargets = new LocatorTargetController(locatorPreferences);
        // A single worker runs selection and highlight tasks one at a time, in submission order.
        // The daemon flag keeps it from holding the JVM open.
        locatorSelectionLoader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "DalneTro Locator Selector");
            thread.setDaemon(true);
            return thread;
        });
        observationController = new StorageObservationController(
                writeQueue,
                locatorTargets,
                this::selectNearestMatchingLocatorAfterRemoval
        );
        staleContainerValidationController = new StaleContainerValidationController(
                repository,
                writeQueue,
                locatorTargets,
                this::selectNearestMatchingLocatorAfterRemoval
        );
        activeObservationController = observationController;

        // The search key defaults to K in a mod-specific key category.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        openSearchKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.dalnetro.open_search",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_K,
                category
        ));
        // The callback is limited to the client-side level. It always returns PASS, so the block
        // interaction continues as normal after being recorded.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            if (level.isClientSide()) {
                observationController.rememberInteraction(Minecraft.getInstance(), hitResult.getBlockPos());
            }
            return InteractionResult.PASS;
        });
        LevelRenderEvents.COLLECT_SUBMITS.register(this::collectLocatorGlow);
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) ->
                staleContainerValidationController.handleChunkLoaded(Minecraft.getInstance(), level, chunk));
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) ->
                staleContainerValidationController.handleChunkUnloaded(Minecraft.getInstance(), level, chunk));
        // shutdownNow interrupts the loader, and later submissions throw
        // RejectedExecutionException, which the submitters catch. The write queue is closed last.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            staleContainerValidationController.close();
            locatorSelectionLoader.shutdownNow();
            writeQueue.close();
        });
        // tickLocatorTarget runs after both controllers in the same tick, so it sees whatever they
        // changed. The loop drains every queued key press, opening the screen once for each.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            observationController.tick(client);
            staleContainerValidationController.tick(client);
            tickLocatorTarget(client);
            while (openSearchKey.consumeClick()) {
                openSearchScreen(client);
            }
        });
    }

    /**
     * Returns an empty string before initialization.
     */
    public static String currentSearchQuery() {
        if (activeClient == null) {
            return "";
        }
        return activeClient.lastSearchQuery;
    }

    /**
     * The normalized query is also pushed to ContainerItemHighlighter when no client instance
     * exists yet.
     */
    public static void updateSharedSearchQuery(String query) {
        String safeQuery = query == null ? "" : query;
        if (activeClient != null) {
            activeClient.lastSearchQuery = safeQuery;
            activeClient.locatorTargets.updateQuery(safeQuery);
        }
        ContainerItemHighlighter.updateActiveQuery(safeQuery);
    }

    /**
     * Does nothing before initialization or when given a null client.
     */
    public static void openSearchScreenFromCurrentContext(Minecraft client) {
        if (activeClient == null || client == null) {
            return;
        }
        activeClient.openSearchScreen(client);
    }

    /**
     * Opens the search screen focused on the open container's scope; does nothing when no
     * container is active.
     */
    public static void openActiveContainerCardFromCurrentContext(Minecraft client) {
        if (activeClient == null || client == null) {
            return;
        }
        activeContainerScope().ifPresent(scope -> activeClient.openSearchScreen(client, scope));
    }

    /**
     * Ignored until the observation controller exists.
     */
    public static void handleClientBlockStateChanged(Minecraft client, BlockPos pos, BlockState oldState, BlockState newState) {
        if (activeObservationController != null) {
            activeObservationController.handleBlockStateChanged(client, pos, oldState, newState);
        }
    }

    /**
     * Empty before initialization or when no container is active.
     */
    public static Optional<StorageScope> activeContainerScope() {
        if (activeObservationController == null) {
            return Optional.empty();
        }
        return activeObservationController.activeScope();
    }

    /**
     * Yields an empty string when there is no instance, no active scope, or the repository read
     * throws IOException.
     */
    public static String activeContainerWhitelistQuery() {
        if (activeClient == null) {
            return "";
        }
        return activeContainerScope()
                .map(scope -> {
                    try {
                        return activeClient.repository.containerWhitelistQuery(scope);
                    } catch (IOException ignored) {
                        return "";
                    }
                })
                .orElse("");
    }

    public static String activeContainerWhitelistSearchQuery() {
        return activeContainerWhitelistSearchQuery(null, null);
    }

    /**
     * The client and menu arguments are not used; the result is always that of
     * activeContainerWhitelistQuery.
     */
    public static String activeContainerWhitelistSearchQuery(Minecraft client, net.minecraft.world.inventory.AbstractContainerMenu menu) {
        return activeContainerWhitelistQuery();
    }

    /**
     * No-op without an active container scope; otherwise moves items according to the stored
     * whitelist query.
     */
    public static void applyActiveContainerWhitelist(Minecraft client, net.minecraft.world.inventory.AbstractContainerMenu menu) {
        if (activeContainerScope().isEmpty()) {
            return;
        }
        ContainerWhitelistMover.apply(client, menu, activeContainerWhitelistQuery());
    }

    /**
     * False without an active container scope, even if the menu has movable items.
     */
    public static boolean canApplyActiveContainerWhitelist(Minecraft client, net.minecraft.world.inventory.AbstractContainerMenu menu) {
        if (activeContainerScope().isEmpty()) {
            return false;
        }
        return ContainerWhitelistMover.hasCleanupMoves(client, menu, activeContainerWhitelistQuery());
    }

    /**
     * These forwarders pass straight to ContainerWhitelistMover and, unlike the whitelist methods
     * above, do not require an active container scope.
     */
    public static void moveMatchingContainerItems(
            Minecraft client,
            net.minecraft.world.inventory.AbstractContainerMenu menu,
            boolean fromPlayerInventory
    ) {
        ContainerWhitelistMover.moveMatching(client, menu, fromPlayerInventory);
    }

    public static boolean hasMatchingContainerItems(
            Minecraft client,
            net.minecraft.world.inventory.AbstractContainerMenu menu,
            boolean playerInventory
    ) {
        return ContainerWhitelistMover.hasMatchingSlots(client, menu, playerInventory);
    }

    public static void sortContainerItemsByCreativeOrder(Minecraft client, net.minecraft.world.inventory.AbstractContainerMenu menu) {
        ContainerWhitelistMover.sortByCreativeOrder(client, menu);
    }

    public static boolean canSortContainerItemsByCreativeOrder(Minecraft client, net.minecraft.world.inventory.AbstractContainerMenu menu) {
        return ContainerWhitelistMover.canSortByCreativeOrder(client, menu);
    }

    public static String itemId(net.minecraft.world.item.ItemStack stack) {
        return ContainerWhitelistMover.itemId(stack);
    }

    private void openSearchScreen(Minecraft client) {
        openSearchScreen(client, null);
    }

    /**
     * A null focusedScope opens the plain search view. Re-sending lastSearchQuery keeps the
     * locator controller and the item highlighter in step with the query the screen starts with.
     */
    private void openSearchScreen(Minecraft client, StorageScope focusedScope) {
        String worldKey = StorageKeys.worldKey(client);
        locatorTargets.updateWorldKey(worldKey);
        updateSharedSearchQuery(lastSearchQuery);
        Screen currentScreen = MinecraftClientCompat.screen(client);
        // When an open container screen, other than the player's own inventory screen, is present,
        // its container is closed through the player before the search screen replaces it.
        if (client.player != null
                && currentScreen instanceof AbstractContainerScreen<?>
                && !(currentScreen instanceof InventoryScreen)) {
            client.player.closeContainer();
        }

        // The screen gets callbacks for query edits, for removed scopes (which trigger reselection
        // excluding them) and for repository changes (which invalidate the highlight cache).
        MinecraftClientCompat.setScreen(client, new DalneTroSearchScreen(
                repository,
                collapsedSearchResults,
                worldKey,
                locatorTargets,
                lastSearchQuery,
                DalneTroClient::updateSharedSearchQuery,
                removedScopes -> selectNearestMatchingLocatorAfterRemoval(client, removedScopes),
                this::handleRepositoryChanged,
                focusedScope
        ));
    }

    /**
     * With no level loaded, the world key, the highlight cache and the waypoint are cleared so
     * nothing carries over between worlds.
     */
    private void tickLocatorTarget(Minecraft client) {
        if (client.level == null) {
            locatorTargets.updateWorldKey(null);
            lastHighlightRequestKey = null;
            clearWaypoint(client);
            return;
        }

        // Order per tick: update the world key, drop a stale target, sync the waypoint to the
        // target that can render in this dimension, then refresh highlights.
        String worldKey = StorageKeys.worldKey(client);
        String dimensionKey = StorageKeys.dimensionKey(client);
        locatorTargets.updateWorldKey(worldKey);
        pruneStaleLocatorTarget(client, worldKey, dimensionKey);
        syncWaypoint(client, locatorTargets.renderableTarget(worldKey, dimensionKey));
        refreshHighlightAllMatchingIfNeeded(client, worldKey, dimensionKey);
    }

    /**
     * Does nothing when there is no target or it is already invalidated. Only a STALE validation
     * of scope and container type against the loaded level leads the scope to be forgotten and the
     * target invalidated; any other result keeps it.
     */
    private void pruneStaleLocatorTarget(Minecraft client, String worldKey, String dimensionKey) {
        Optional<LocatorTargetController.LocatorTarget> target = locatorTargets.activeTarget();
        if (target.isEmpty()) {
            return;
        }
        if (target.get().invalidated()) {
            return;
        }
        RememberedContainerValidator.ValidationResult validation = RememberedContainerValidator.validateScopeAndType(
                target.get().scope(),
                target.get().containerType(),
                worldKey,
                dimensionKey,
                client.level
        );
        if (validation != RememberedContainerValidator.ValidationResult.STALE) {
            return;
        }

        StorageScope scope = target.get().scope();
        writeQueue.forget(scope);
        // When invalidation reports the removed scope, a replacement is searched with that scope
        // excluded.
        locatorTargets.invalidate(scope)
                .ifPresent(removedScope -> selectNearestMatchingLocatorAfterRemoval(client, List.of(removedScope)));
    }

    /**
     * Does nothing unless auto-select-next is on. The current target is cleared first, so no
     * target is shown until the background search posts a result.
     */
    private void selectNearestMatchingLocatorAfterRemoval(Minecraft client, Collection<StorageScope> excludedScopes) {
        if (!locatorTargets.autoSelectNextActive()) {
            return;
        }
        locatorTargets.clear();
        selectNearestMatchingLocator(client, excludedScopes);
    }

    /**
     * Changes are applied through client.execute, so the generation and cache fields are only
     * written on the client thread that reads them during ticks.
     */
    private void handleRepositoryChanged() {
        Minecraft client = Minecraft.getInstance();
        client.execute(this::invalidateHighlightAllMatchingRefresh);
    }

    /**
     * Bumping the generation discards in-flight highlight results. Clearing the key and reference
     * makes the next tick submit a new request.
     */
    private void invalidateHighlightAllMatchingRefresh() {
        ++locatorHighlightGeneration;
        lastHighlightRequestKey = null;
        lastHighlightReference = null;
    }

    /**
     * World, dimension, player position, query and exclusions are captured on the client thread;
     * the background task works only from these values.
     */
    private void selectNearestMatchingLocator(Minecraft client, Collection<StorageScope> excludedScopes) {
        if (client.level == null || client.player == null) {
            return;
        }

        String worldKey = StorageKeys.worldKey(client);
        String dimensionKey = StorageKeys.dimensionKey(client);
        StorageRepository.DistanceReference reference = new StorageRepository.DistanceReference(
                dimensionKey,
                client.player.getX(),
                client.player.getY(),
                client.player.getZ()
        );
        String normalizedQuery = locatorTargets.currentNormalizedQuery();
        // A null collection becomes an empty list. The immutable copy keeps later changes to the
        // caller's collection out of the task.
        List<StorageScope> excluded = List.copyOf(excludedScopes == null ? List.of() : excludedScopes);
        int generation = ++locatorSelectionGeneration;

        try {
            locatorSelectionLoader.execute(() -> loadNearestMatchingLocator(
                    client,
                    generation,
                    worldKey,
                    dimensionKey,
                    reference,
                    normalizedQuery,
                    excluded
            ));
        } catch (RejectedExecutionException ignored) {
            // The loader has been shut down.
        }
    }

    /**
     * Runs on the loader thread and only reads the repository. Checking and applying the candidate
     * is left to the client thread.
     */
    private void loadNearestMatchingLocator(
            Minecraft client,
            int generation,
            String worldKey,
            String dimensionKey,
            StorageRepository.DistanceReference reference,
            String normalizedQuery,
            List<StorageScope> excludedScopes
    ) {
        try {
            Optional<RememberedContainer> candidate = LocatorTargetSelector.nearestMatching(
                    repository,
                    worldKey,
                    reference,
                    normalizedQuery,
                    excludedScopes,
                    DalneTroClient::isLocatorEligible
            );
            client.execute(() -> applyNearestMatchingLocator(
                    client,
                    generation,
                    worldKey,
                    dimensionKey,
                    normalizedQuery,
                    excludedScopes,
                    candidate
            ));
        } catch (IOException ignored) {
            // Selection is skipped when the repository can't be read.
        }
    }

    /**
     * Drops the result when a newer request was made, auto-select was turned off, the level or
     * player is gone, or the world, dimension or query changed since submission.
     */
    private void applyNearestMatchingLocator(
            Minecraft client,
            int generation,
            String worldKey,
            String dimensionKey,
            String normalizedQuery,
            List<StorageScope> excludedScopes,
            Optional<RememberedContainer> candidate
    ) {
        if (generation != locatorSelectionGeneration
                || !locatorTargets.autoSelectNextActive()
                || client.level == null
                || client.player == null
                || !worldKey.equals(StorageKeys.worldKey(client))
                || !dimensionKey.equals(StorageKeys.dimensionKey(client))
                || !normalizedQuery.equals(locatorTargets.currentNormalizedQuery())) {
            return;
        }

        // With no candidate, the target cleared before the request stays empty.
        if (candidate.isEmpty()) {
            return;
        }
        RememberedContainer container = candidate.get();
        RememberedContainerValidator.ValidationResult validation = RememberedContainerValidator.validate(
                container,
                worldKey,
                dimensionKey,
                client.level
        );
        // A stale candidate is forgotten and the search is resubmitted with it added to the
        // exclusions. For example, if the nearest container A is stale, the retry excludes [A] and
        // returns the next-nearest, so no invalid container is ever selected.
        if (validation == RememberedContainerValidator.ValidationResult.STALE) {
            writeQueue.forget(container.scope());
            List<StorageScope> retryExcluded = new ArrayList<>(excludedScopes);
            retryExcluded.add(container.scope());
            selectNearestMatchingLocator(client, retryExcluded);
            return;
        }

        // The container's scope, type and derived label become the new active target.
        locatorTargets.select(
                container.scope(),
                container.containerType(),
                LocatorTargetController.labelFor(container)
        );
    }

    /**
     * Turning off both highlight modes, or having no player, clears the highlights and the cache
     * so that re-enabling them forces a fresh request.
     */
    private void refreshHighlightAllMatchingIfNeeded(Minecraft client, String worldKey, String dimensionKey) {
        boolean matchingEnabled = locatorTargets.highlightAllMatchingEnabled();
        boolean whitelistEnabled = locatorTargets.whitelistHighlightingEnabled();
        if ((!matchingEnabled && !whitelistEnabled) || client.player == null) {
            locatorTargets.replaceHighlightedTargets(List.of());
            lastHighlightRequestKey = null;
            lastHighlightReference = null;
            return;
        }

        String normalizedQuery = locatorTargets.currentNormalizedQuery();
        // A browse query turns off only matching highlights. With whitelist highlighting on, a
        // browse query still produces whitelist highlights.
        matchingEnabled = matchingEnabled && !SearchQueries.isBrowseQuery(normalizedQuery);
        if (!matchingEnabled && !whitelistEnabled) {
            locatorTargets.replaceHighlightedTargets(List.of());
            lastHighlightRequestKey = null;
            lastHighlightReference = null;
            return;
        }
        SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(normalizedQuery);
        // Inventory items are read only for whitelist highlighting, minus those the query's
        // negative terms exclude.
        List<RememberedItem> playerItems = whitelistEnabled
                ? filteredPlayerInventoryItems(client, worldKey, parsedQuery)
                : List.of();
        StorageRepository.DistanceReference reference = new StorageRepository.DistanceReference(
                dimensionKey,
                client.player.getX(),
                client.player.getY(),
                client.player.getZ()
        );
        Optional<LocatorTargetController.LocatorTarget> activeTarget = locatorTargets.activeTarget();
        // Record equality compares every component, including the player item list element by
        // element, so inventory changes also count as a new request.
        HighlightRequestKey requestKey = new HighlightRequestKey(
                worldKey,
                dimensionKey,
                normalizedQuery,
                activeTarget.map(LocatorTargetController.LocatorTarget::scope).orElse(null),
                activeTarget.map(LocatorTargetController.LocatorTarget::invalidated).orElse(false),
                matchingEnabled,
                whitelistEnabled,
                playerItems
        );

        // Example with an unchanged key: a move from (0,64,0) to (5,64,5) gives 25+25=50, under
        // 64, so no reload; a move to (6,64,6) gives 72 and triggers one.
        if (requestKey.equals(lastHighlightRequestKey)
                && !movedEnough(lastHighlightReference, reference)) {
            return;
        }
        // The cache is updated at submission, so a failed load is not retried until the key
        // changes or the player moves far enough.
        lastHighlightRequestKey = requestKey;
        lastHighlightReference = reference;
        int generation = ++locatorHighlightGeneration;

        try {
            locatorSelectionLoader.execute(() -> loadHighlightAllMatching(
                    client,
                    generation,
                    requestKey,
                    reference
            ));
        } catch (RejectedExecutionException ignored) {
            // The loader has been shut down.
        }
    }

    /**
     * Runs on the loader thread. Matching highlights come first, then whitelist highlights, and
     * the combined list is merged before posting.
     */
    private void loadHighlightAllMatching(
            Minecraft client,
            int generation,
            HighlightRequestKey requestKey,
            StorageRepository.DistanceReference reference
    ) {
        try {
            List<LocatorTargetController.HighlightedContainer> highlights = new ArrayList<>();
            if (requestKey.matchingHighlightingEnabled()) {
                // An invalidated active target is passed as an empty scope instead of its stale
                // scope.
                Optional<StorageScope> activeScope = requestKey.activeTargetInvalidated()
                        ? Optional.empty()
                        : Optional.ofNullable(requestKey.activeScope());
                for (RememberedContainer container : LocatorTargetSelector.closestMatching(
                        repository,
                        requestKey.worldKey(),
                        reference,
                        requestKey.normalizedQuery(),
                        List.of(),
                        DalneTroClient::isLocatorEligible,
                        HIGHLIGHT_ALL_MATCHING_LIMIT,
                        activeScope
                )) {
                    highlights.add(new LocatorTargetController.HighlightedContainer(
                            container,
                            LocatorTargetController.HighlightKind.MATCHING
                    ));
                }
            }
            if (requestKey.whitelistHighlightingEnabled()) {
                highlights.addAll(LocatorTargetSelector.closestWhitelistHighlights(
                        repository,
                        requestKey.worldKey(),
                        reference,
                        requestKey.normalizedQuery(),
                        requestKey.playerItems(),
                        HIGHLIGHT_ALL_MATCHING_LIMIT
                ));
            }
            List<LocatorTargetController.HighlightedContainer> merged =
                    LocatorTargetController.mergeHighlightedTargets(highlights);
            client.execute(() -> applyHighlightAllMatching(client, generation, requestKey, merged));
        } catch (IOException ignored) {
            // On a read failure, an empty list is still posted so the current highlights are
            // cleared if the request is still current.
            client.execute(() -> applyHighlightAllMatching(client, generation, requestKey, List.of()));
        }
    }

    private void applyHighlightAllMatching(
            Minecraft client,
            int generation,
            HighlightRequestKey requestKey,
            List<LocatorTargetController.HighlightedContainer> candidates
    ) {
        // The matching flag is recomputed exactly as when submitting (enabled and not a browse
        // query), so a result is applied only if the same request would be made now.
        if (generation != locatorHighlightGeneration
                || requestKey.matchingHighlightingEnabled()
                        != (locatorTargets.highlightAllMatchingEnabled()
                        && !SearchQueries.isBrowseQuery(locatorTargets.currentNormalizedQuery()))
                || requestKey.whitelistHighlightingEnabled()
                        != locatorTargets.whitelistHighlightingEnabled()
                || client.level == null
                || client.player == null
                || !requestKey.worldKey().equals(StorageKeys.worldKey(client))
                || !requestKey.dimensionKey().equals(StorageKeys.dimensionKey(client))
                || !requestKey.normalizedQuery().equals(locatorTargets.currentNormalizedQuery())) {
            return;
        }

        Optional<LocatorTargetController.LocatorTarget> activeTarget = locatorTargets.activeTarget();
        StorageScope currentActiveScope = activeTarget
                .map(LocatorTargetController.LocatorTarget::scope)
                .orElse(null);
        boolean currentActiveInvalidated = activeTarget
                .map(LocatorTargetController.LocatorTarget::invalidated)
                .orElse(false);
        // A result is also dropped when the active target or its invalidated flag changed, since
        // the request's active scope was part of the query.
        if (!sameScope(requestKey.activeScope(), currentActiveScope)
                || requestKey.activeTargetInvalidated() != currentActiveInvalidated) {
            return;
        }
        locatorTargets.replaceHighlightedTargets(candidates);
    }

    /**
     * Returns an empty list when no inventory snapshot is available. The result is an immutable
     * copy.
     */
    private static List<RememberedItem> filteredPlayerInventoryItems(
            Minecraft client,
            String worldKey,
            SearchQueries.ParsedQuery query
    ) {
        Optional<RememberedContainer> inventory = PlayerInventorySnapshot.snapshot(client, worldKey);
        if (inventory.isEmpty()) {
            return List.of();
        }
        List<RememberedItem> items = new ArrayList<>();
        for (RememberedItem item : inventory.get().items()) {
            if (!LocatorTargetSelector.isExcludedByNegativeTerms(item, query)) {
                items.add(item);
            }
        }
        return List.copyOf(items);
    }

    /**
     * A missing reference (the first request, or after invalidation) or a change of dimension
     * always counts as enough movement.
     */
    private static boolean movedEnough(
            StorageRepository.DistanceReference previous,
            StorageRepository.DistanceReference current
    ) {
        if (previous == null || current == null || !previous.dimensionId().equals(current.dimensionId())) {
            return true;
        }
        double dx = previous.x() - current.x();
        double dy = previous.y() - current.y();
        double dz = previous.z() - current.z();
        return dx * dx + dy * dy + dz * dz >= HIGHLIGHT_REFRESH_DISTANCE_SQUARED;
    }

    /**
     * Null-safe equality: two nulls match, and a null matches only a null.
     */
    private static boolean sameScope(StorageScope first, StorageScope second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Used as the filter for nearest-match selection and matching highlights, so ender chests are
     * never picked or highlighted as matches. The whitelist highlight query is not given this
     * filter.
     */
    private static boolean isLocatorEligible(RememberedContainer container) {
        return !EnderChestStorage.isEnderChest(container);
    }

    /**
     * Without a connection or player, the waypoint is cleared. The target's block coordinates
     * become the waypoint position.
     */
    private void syncWaypoint(Minecraft client, Optional<LocatorTargetController.LocatorTarget> target) {
        ClientPacketListener connection = client.getConnection();
        if (connection == null || client.player == null) {
            clearWaypoint(client);
            return;
        }

        ClientWaypointManager currentManager = connection.getWaypointManager();
        // A different manager object (for example after reconnecting) has not been told about the
        // waypoint, so it must be tracked again rather than updated.
        if (currentManager != waypointManager) {
            waypointManager = currentManager;
            waypointTracked = false;
        }

        if (target.isEmpty()) {
            clearWaypoint(client);
            return;
        }

        StorageScope scope = target.get().scope();
        TrackedWaypoint waypoint = TrackedWaypoint.setPosition(
                LOCATOR_WAYPOINT_ID,
                locatorIcon(),
                new Vec3i(scope.x(), scope.y(), scope.z())
        );
        if (waypointTracked) {
            waypointManager.updateWaypoint(waypoint);
        } else {
            waypointManager.trackWaypoint(waypoint);
            waypointTracked = true;
        }
    }

    /**
     * Untracks through the current connection's manager, or the remembered one when disconnected,
     * and only if a waypoint was tracked.
     */
    private void clearWaypoint(Minecraft client) {
        ClientPacketListener connection = client.getConnection();
        ClientWaypointManager currentManager = connection == null ? waypointManager : connection.getWaypointManager();
        if (waypointTracked && currentManager != null) {
            currentManager.untrackWaypoint(TrackedWaypoint.empty(LOCATOR_WAYPOINT_ID));
        }
        waypointTracked = false;
        // Forgetting the manager after a disconnect makes the next connection start with a fresh
        // track call.
        if (connection == null) {
            waypointManager = null;
        }
    }

    /**
     * Builds a new icon on each call with the mod's style and fixed colour.
     */
    private static Waypoint.Icon locatorIcon() {
        Waypoint.Icon icon = new Waypoint.Icon();
        icon.style = LOCATOR_STYLE;
        icon.color = Optional.of(LOCATOR_COLOR);
        return icon;
    }

    /**
     * The active target is drawn first in waypoint colours. Highlights for scopes already drawn
     * are skipped, so a container that is both active and matching shows only the waypoint
     * colours.
     */
    private void collectLocatorGlow(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        String worldKey = StorageKeys.worldKey(client);
        String dimensionKey = StorageKeys.dimensionKey(client);
        Optional<LocatorTargetController.LocatorTarget> activeTarget =
                locatorTargets.renderableTarget(worldKey, dimensionKey);
        List<LocatorTargetController.HighlightedContainer> highlightedTargets =
                locatorTargets.renderableHighlightedTargets(worldKey, dimensionKey);
        if (activeTarget.isEmpty() && highlightedTargets.isEmpty()) {
            return;
        }

        // Sine of the phase within a 1200 ms cycle, shifted into 0 to 1. For example, at 300 ms
        // the phase is pi/2, giving pulse 1.0; at 0 ms it is 0.5; at 900 ms it is 0.0.
        float pulse = (float) (0.5D
                + 0.5D * Math.sin((System.currentTimeMillis() % LOCATOR_HIGHLIGHT_PULSE_MILLIS)
                / (double) LOCATOR_HIGHLIGHT_PULSE_MILLIS * Math.PI * 2.0D));
        Camera camera = MinecraftClientCompat.mainCamera(context.gameRenderer());
        Vec3 cameraPos = camera.position();
        PoseStack poseStack = context.poseStack();
        Set<StorageScope> renderedScopes = new HashSet<>();

        if (activeTarget.isPresent()) {
            StorageScope scope = activeTarget.get().scope();
            if (drawLocatorHighlight(
                    context,
                    client,
                    poseStack,
                    cameraPos,
                    scope,
                    pulse,
                    WAYPOINT_HIGHLIGHT_COLORS
            )) {
                // The active scope is recorded only when it was actually drawn, so a highlight for
                // the same scope can still try to draw.
                renderedScopes.add(scope);
            }
        }
        for (LocatorTargetController.HighlightedContainer highlight : highlightedTargets) {
            StorageScope scope = highlight.container().scope();
            if (renderedScopes.contains(scope)) {
                continue;
            }
            drawLocatorHighlight(
                    context,
                    client,
                    poseStack,
                    cameraPos,
                    scope,
                    pulse,
                    colorsFor(highlight.kind())
            );
            // Recorded even when drawing failed, so duplicate highlights for one scope are
            // attempted only once per frame.
            renderedScopes.add(scope);
        }
    }

    private static HighlightColors colorsFor(LocatorTargetController.HighlightKind kind) {
        return switch (kind) {
            case MATCHING -> MATCHING_HIGHLIGHT_COLORS;
            case WHITELIST_ACCEPTS -> WHITELIST_ACCEPTS_HIGHLIGHT_COLORS;
            case WHITELIST_BLOCKED -> WHITELIST_BLOCKED_HIGHLIGHT_COLORS;
        };
    }

    /**
     * Returns false without drawing when the chunk isn't loaded on the client or the block there
     * no longer classifies as storage. Otherwise it draws three nested boxes: a wide halo, a
     * primary outline and a thin edge.
     */
    private static boolean drawLocatorHighlight(
            LevelRenderContext context,
            Minecraft client,
            PoseStack poseStack,
            Vec3 cameraPos,
            StorageScope scope,
            float pulse,
            HighlightColors colors
    ) {
        BlockPos pos = new BlockPos(scope.x(), scope.y(), scope.z());
        if (!ClientLoadedChunks.hasChunkAt(client.level, pos)) {
            return false;
        }
        BlockState state = client.level.getBlockState(pos);
        if (StorageBlockClassifier.storageType(state).isEmpty()) {
            return false;
        }

        AABB bounds = ChestStorageHelper.highlightBounds(client.level, pos);
        // At pulse 0 the alphas are 90, 190 and 210; at pulse 1 they are 135, 235 and 240.
        int haloAlpha = 90 + (int) (45 * pulse);
        int primaryAlpha = 190 + (int) (45 * pulse);
        int edgeAlpha = 210 + (int) (30 * pulse);
        // The halo grows from 0.075 to 0.1 and the primary box from 0.028 to 0.04 as the pulse
        // rises; the edge box stays at 0.008.
        double haloInflate = 0.075D + 0.025D * pulse;
        double primaryInflate = 0.028D + 0.012D * pulse;
        float primaryWidth = 4.0F + 1.5F * pulse;

        poseStack.pushPose();
        // Bounds are drawn relative to the block's origin, because the pose is moved to the block
        // position minus the camera position.
        poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
        context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.linesTranslucent(), (pose, vertices) -> {
            drawBox(pose, vertices, bounds.inflate(haloInflate), colors.red(), colors.green(), colors.blue(), haloAlpha, 7.0F);
            drawBox(pose, vertices, bounds.inflate(primaryInflate), colors.red(), colors.green(), colors.blue(), primaryAlpha, primaryWidth);
            drawBox(pose, vertices, bounds.inflate(0.008D), colors.edgeRed(), colors.edgeGreen(), colors.edgeBlue(), edgeAlpha, 2.0F);
        });
        poseStack.popPose();
        return true;
    }

    /**
     * Emits all 12 edges of the box: four at minY, four at maxY, then the four vertical edges.
     */
    private static void drawBox(
            PoseStack.Pose pose,
            VertexConsumer vertices,
            AABB box,
            int red,
            int green,
            int blue,
            int alpha,
            float lineWidth
    ) {
        line(pose, vertices, box.minX, box.minY, box.minZ, box.maxX, box.minY, box.minZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.maxX, box.minY, box.minZ, box.maxX, box.minY, box.maxZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.maxX, box.minY, box.maxZ, box.minX, box.minY, box.maxZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.minX, box.minY, box.maxZ, box.minX, box.minY, box.minZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.minX, box.maxY, box.minZ, box.maxX, box.maxY, box.minZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.maxX, box.maxY, box.minZ, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.maxX, box.maxY, box.maxZ, box.minX, box.maxY, box.maxZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.minX, box.maxY, box.maxZ, box.minX, box.maxY, box.minZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.minX, box.minY, box.minZ, box.minX, box.maxY, box.minZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.maxX, box.minY, box.minZ, box.maxX, box.maxY, box.minZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.maxX, box.minY, box.maxZ, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha, lineWidth);
        line(pose, vertices, box.minX, box.minY, box.maxZ, box.minX, box.maxY, box.maxZ, red, green, blue, alpha, lineWidth);
    }

    /**
     * Both vertices share the colour, the width and a normal equal to the segment's unnormalized
     * direction vector from the first point to the second.
     */
    private static void line(
            PoseStack.Pose pose,
            VertexConsumer vertices,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            int red,
            int green,
            int blue,
            int alpha,
            float lineWidth
    ) {
        float normalX = (float) (x2 - x1);
        float normalY = (float) (y2 - y1);
        float normalZ = (float) (z2 - z1);
        vertices.addVertex(pose, (float) x1, (float) y1, (float) z1)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, normalX, normalY, normalZ)
                .setLineWidth(lineWidth);
        vertices.addVertex(pose, (float) x2, (float) y2, (float) z2)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, normalX, normalY, normalZ)
                .setLineWidth(lineWidth);
    }

    /**
     * Describes one highlight request. Equality with the cached key decides whether to reload, and
     * the apply step compares its fields with the live state.
     */
    private record HighlightRequestKey(
            String worldKey,
            String dimensionKey,
            String normalizedQuery,
            StorageScope activeScope,
            boolean activeTargetInvalidated,
            boolean matchingHighlightingEnabled,
            boolean whitelistHighlightingEnabled,
            List<RememberedItem> playerItems
    ) {
        private HighlightRequestKey {
            // A null list becomes empty. The immutable copy keeps the key's equality from changing
            // if the caller's list is modified.
            playerItems = List.copyOf(playerItems == null ? List.of() : playerItems);
        }
    }

    /**
     * Channel values in the 0 to 255 range passed straight to setColor: the fill colour for the
     * halo and primary boxes, and the edge colour for the inner box.
     */
    private record HighlightColors(
            int red,
            int green,
            int blue,
            int edgeRed,
            int edgeGreen,
            int edgeBlue
    ) {
    }
}
