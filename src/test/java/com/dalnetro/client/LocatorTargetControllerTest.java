/*
 * Tests LocatorTargetController. It covers the mode cycle and per-world preferences saved through
 * LocatorPreferenceStore. It checks that targets and highlights are dropped on world, query or
 * setting changes, and that rendering is gated by world and dimension. It also checks the
 * auto-remove decisions taken against a remembered container or a list of search results, along
 * with highlight merging and labels.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnetro.client.LocatorTargetController.HighlightKind;
import com.dalnetro.client.LocatorTargetController.HighlightedContainer;
import com.dalnetro.client.LocatorTargetController.LocatorMode;
import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocatorTargetControllerTest {
    private static final String WORLD = "world:A";
    private static final String DIM = "minecraft:overworld";
    /**
     * SCOPE and DIAMONDS share the position 1, 64, 0, so DIAMONDS is the remembered contents of
     * the selected target.
     */
    private static final StorageScope SCOPE = new StorageScope(WORLD, DIM, 1, 64, 0);
    private static final RememberedContainer DIAMONDS = new RememberedContainer(WORLD, DIM, 1, 64, 0, "chest", 1,
        List.of(new RememberedItem("minecraft:diamond", 1, "Diamond", 0)));
    private static final HighlightedContainer HIGHLIGHT = new HighlightedContainer(DIAMONDS, HighlightKind.MATCHING);

    @TempDir
    Path dir;

    /**
     * The target is selected last because a world switch drops the active target and a query
     * change can drop highlights.
     */
    private static LocatorTargetController targeting(LocatorMode mode, String query) {
        LocatorTargetController controller = new LocatorTargetController();
        controller.updateWorldKey(WORLD);
        controller.setMode(mode);
        controller.updateQuery(query);
        controller.select(SCOPE, "chest", "chest | 1, 64, 0");
        return controller;
    }

    @Test
    void modeCyclesOffRemoveRemoveAndNext() {
        LocatorTargetController controller = new LocatorTargetController();
        controller.cycleMode();
        assertTrue(controller.autoRemoveActive() && !controller.autoSelectNextActive());
        controller.cycleMode();
        assertTrue(controller.autoRemoveActive() && controller.autoSelectNextActive());
        controller.cycleMode();
        assertEquals(LocatorMode.OFF, controller.mode());
    }

    @Test
    void preferencesAreKeptPerWorld() {
        LocatorPreferenceStore store = new LocatorPreferenceStore(new StorageRepository(dir));
        LocatorTargetController controller = new LocatorTargetController(store);
        controller.updateWorldKey(WORLD);
        controller.setMode(LocatorMode.REMOVE_AND_NEXT);
        controller.setWhitelistHighlightingEnabled(false);
        controller.setHighlightAllMatchingEnabled(true);
        // World B has no saved settings, so it gets the defaults: OFF, whitelist highlighting on,
        // and highlight-all off.
        controller.updateWorldKey("world:B");
        assertEquals(LocatorMode.OFF, controller.mode());
        assertTrue(controller.whitelistHighlightingEnabled());
        assertFalse(controller.highlightAllMatchingEnabled());
        // A new store over the same directory restores world A's settings, so preferences are
        // saved to disk per world key.
        LocatorTargetController reopened = new LocatorTargetController(new LocatorPreferenceStore(new StorageRepository(dir)));
        reopened.updateWorldKey(WORLD);
        assertEquals(LocatorMode.REMOVE_AND_NEXT, reopened.mode());
        assertFalse(reopened.whitelistHighlightingEnabled());
        assertTrue(reopened.highlightAllMatchingEnabled());
    }

    @Test
    void switchingWorldsDropsTheTargetAndHighlightsButTheFirstWorldKeepsThem() {
        LocatorTargetController controller = new LocatorTargetController();
        // The target and highlights are set before any world is known, and the first world key
        // keeps them, as does repeating the same key.
        controller.select(SCOPE, "chest", "label");
        controller.replaceHighlightedTargets(List.of(HIGHLIGHT));
        controller.updateWorldKey(WORLD);
        controller.updateWorldKey(WORLD);
        assertTrue(controller.hasActiveTarget());
        assertEquals(1, controller.highlightedTargets().size());
        // Switching to a different world clears both the target and the highlights, and a null key
        // clears the target as well.
        controller.updateWorldKey("world:B");
        assertFalse(controller.hasActiveTarget());
        assertTrue(controller.highlightedTargets().isEmpty());
        controller.select(SCOPE, "chest", "label");
        controller.updateWorldKey(null);
        assertFalse(controller.hasActiveTarget());
    }

    @Test
    void changedQueryOrDisabledHighlightingDropsHighlights() {
        LocatorTargetController controller = targeting(LocatorMode.OFF, "diamond");
        controller.replaceHighlightedTargets(List.of(HIGHLIGHT));
        // Query comparison ignores case and surrounding spaces, so " DIAMOND " counts as unchanged
        // and the highlights survive, while "dirt" drops them.
        controller.updateQuery(" DIAMOND ");
        assertEquals(1, controller.highlightedTargets().size());
        controller.updateQuery("dirt");
        assertTrue(controller.highlightedTargets().isEmpty());
        controller.replaceHighlightedTargets(List.of(HIGHLIGHT));
        // Turning highlight-all off also clears highlights.
        controller.setHighlightAllMatchingEnabled(false);
        assertTrue(controller.highlightedTargets().isEmpty());
    }

    @Test
    void renderableTargetNeedsAValidTargetInTheCurrentWorldAndDimension() {
        LocatorTargetController controller = targeting(LocatorMode.OFF, "");
        assertTrue(controller.renderableTarget(WORLD, DIM).isPresent());
        // The target renders only in its own dimension.
        assertTrue(controller.renderableTarget(WORLD, "minecraft:the_nether").isEmpty());
        // invalidateAny returns the target's scope only when the given set contains it.
        assertEquals(Optional.empty(), controller.invalidateAny(Set.of(new StorageScope(WORLD, DIM, 2, 64, 0))));
        assertEquals(Optional.of(SCOPE), controller.invalidateAny(Set.of(SCOPE)));
        // After invalidation the target no longer renders but stays active.
        assertTrue(controller.renderableTarget(WORLD, DIM).isEmpty());
        assertTrue(controller.hasActiveTarget());
    }

    @Test
    void autoRemoveDropsATargetThatNoLongerMatches() {
        // In OFF mode nothing is removed, even when the target fails the query.
        assertEquals(Optional.empty(), targeting(LocatorMode.OFF, "dirt").evaluateActiveTarget(DIAMONDS));
        // In REMOVE mode a still-matching target is kept, while a non-matching one is returned and
        // cleared.
        assertEquals(Optional.empty(), targeting(LocatorMode.REMOVE, "diamond").evaluateActiveTarget(DIAMONDS));
        LocatorTargetController controller = targeting(LocatorMode.REMOVE, "dirt");
        assertEquals(Optional.of(SCOPE), controller.evaluateActiveTarget(DIAMONDS));
        assertFalse(controller.hasActiveTarget());
        // A position exclusion of the form -@[dimension:x:y:z] removes the target even though its
        // diamond still matches "diamond".
        assertEquals(Optional.of(SCOPE), targeting(LocatorMode.REMOVE, "diamond, -@[minecraft:overworld:1:64:0]").evaluateActiveTarget(DIAMONDS));
    }

    @Test
    void autoRemoveInBrowseDropsOnlyInvalidatedOrExcludedTargets() {
        LocatorTargetController controller = targeting(LocatorMode.REMOVE, "");
        // In browse mode (empty query) an empty result list does not remove the target. Only
        // invalidation or an exclusion term removes it, and results may then be null.
        assertEquals(Optional.empty(), controller.evaluateActiveTargetAgainstResults(List.of()));
        assertEquals(Optional.empty(), controller.evaluateActiveTarget(DIAMONDS));
        controller.invalidate(SCOPE);
        assertEquals(Optional.of(SCOPE), controller.evaluateActiveTargetAgainstResults(List.of()));
        assertEquals(Optional.of(SCOPE), targeting(LocatorMode.REMOVE, "-@[minecraft:overworld:1:64:0]").evaluateActiveTargetAgainstResults(null));
    }

    @Test
    void autoRemoveWithAQueryNeedsTheTargetAmongWaypointEligibleResults() {
        InventorySearchResult eligible = new InventorySearchResult(DIAMONDS, Set.of(0), true);
        // The last argument marks this result as not waypoint-eligible, while the three-argument
        // form above counts as eligible. A query therefore keeps the target only when it appears
        // among eligible results.
        InventorySearchResult ineligible = new InventorySearchResult(DIAMONDS, Set.of(0), true, InventorySearchResult.Source.CACHED_CONTAINER, false);
        assertEquals(Optional.empty(), targeting(LocatorMode.REMOVE, "diamond").evaluateActiveTargetAgainstResults(List.of(eligible)));
        assertEquals(Optional.of(SCOPE), targeting(LocatorMode.REMOVE, "diamond").evaluateActiveTargetAgainstResults(List.of(ineligible)));
    }

    @Test
    void mergeKeepsTheStrongestKindPerContainerInFirstSeenOrder() {
        RememberedContainer other = new RememberedContainer(WORLD, DIM, 5, 64, 0, "barrel", 1, List.of());
        // DIAMONDS appears as BLOCKED, then MATCHING, then ACCEPTS, and the merge keeps MATCHING
        // at DIAMONDS's first position, so MATCHING outranks both whitelist kinds.
        List<HighlightedContainer> merged = LocatorTargetController.mergeHighlightedTargets(List.of(
            new HighlightedContainer(DIAMONDS, HighlightKind.WHITELIST_BLOCKED), new HighlightedContainer(other, HighlightKind.WHITELIST_ACCEPTS),
            HIGHLIGHT, new HighlightedContainer(DIAMONDS, HighlightKind.WHITELIST_ACCEPTS)));
        assertEquals(List.of(HIGHLIGHT, new HighlightedContainer(other, HighlightKind.WHITELIST_ACCEPTS)), merged);
    }

    @Test
    void labelNamesTheTypeWithSpacesAndThePosition() {
        // Underscores in the type become spaces, followed by " | " and the x, y and z separated by
        // ", ".
        assertEquals("ender chest | 10, 64, -3",
            LocatorTargetController.labelFor(new RememberedContainer(WORLD, DIM, 10, 64, -3, "ender_chest", 1, List.of())));
    }
}
