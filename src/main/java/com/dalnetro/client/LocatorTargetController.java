/*
 * Tracks the one container the locator points at, plus a list of highlighted containers, and
 * decides when either is dropped. Callers set the world key first, which loads that world's mode
 * and highlight flags from the optional preference store; later setters write back under that key.
 * Switching worlds clears the target and highlights, and a change in the normalized query clears
 * highlights. Under an auto-remove mode, the two evaluate methods clear the target once it stops
 * matching and return its scope.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;
import com.dalnetro.storage.StorageScope;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class LocatorTargetController {
    private final LocatorPreferenceStore preferenceStore;
    /**
     * Null when nothing is selected; an invalidated target stays here but is no longer rendered.
     */
    private LocatorTarget activeTarget;
    /**
     * Null until updateWorldKey receives a key; while it is null, the store drops preference
     * writes.
     */
    private String worldKey;
    private LocatorMode mode = LocatorMode.OFF;
    private String currentNormalizedQuery = "";
    private boolean highlightAllMatchingEnabled;
    private boolean whitelistHighlightingEnabled = true;
    /**
     * Never null: it is always an unmodifiable copy and is replaced as a whole.
     */
    private List<HighlightedContainer> highlightedTargets = List.of();

    /**
     * Without a preference store, nothing is loaded or saved and the field defaults apply.
     */
    LocatorTargetController() {
        this(null);
    }

    LocatorTargetController(LocatorPreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    void select(StorageScope scope, String containerType, String label) {
        activeTarget = new LocatorTarget(scope, containerType, label, false);
    }

    void clear() {
        activeTarget = null;
    }

    /**
     * A null key clears the target and highlights but keeps the mode and flags. A move from one
     * non-null key to another also clears them, while the first key after null keeps them.
     * Preferences load whenever the key differs from the stored one, so returning to a world after
     * a null reloads them.
     */
    void updateWorldKey(String currentWorldKey) {
        if (currentWorldKey == null) {
            clear();
            worldKey = null;
            replaceHighlightedTargets(List.of());
            return;
        }

        boolean changed = !currentWorldKey.equals(worldKey);
        if (worldKey != null && changed) {
            clear();
            replaceHighlightedTargets(List.of());
        }
        worldKey = currentWorldKey;

        if (changed) {
            loadPreferences(currentWorldKey);
        }
    }

    /**
     * Marks the target invalidated rather than clearing it, so it stops rendering but stays
     * selected until an evaluation removes it.
     */
    Optional<StorageScope> invalidate(StorageScope scope) {
        if (activeTarget == null || !activeTarget.scope().equals(scope)) {
            return Optional.empty();
        }

        activeTarget = activeTarget.withInvalidated();
        return Optional.of(scope);
    }

    Optional<StorageScope> invalidateAny(Collection<StorageScope> scopes) {
        if (activeTarget == null || scopes == null) {
            return Optional.empty();
        }

        if (!scopes.contains(activeTarget.scope())) {
            return Optional.empty();
        }

        StorageScope invalidatedScope = activeTarget.scope();
        activeTarget = activeTarget.withInvalidated();
        return Optional.of(invalidatedScope);
    }

    boolean hasActiveTarget() {
        return activeTarget != null;
    }

    LocatorMode mode() {
        return mode;
    }

    /**
     * Saves at once under the current world key; loadPreferences assigns the field directly, so
     * loading never writes back.
     */
    void setMode(LocatorMode mode) {
        this.mode = Objects.requireNonNull(mode, "mode");
        saveMode();
    }

    void cycleMode() {
        setMode(mode.next());
    }

    boolean autoRemoveActive() {
        return mode.autoRemoveActive();
    }

    boolean autoSelectNextActive() {
        return mode.autoSelectNextActive();
    }

    /**
     * Highlights are dropped only when the normalized text changes, so edits that normalize to the
     * same string keep them.
     */
    void updateQuery(String query) {
        String normalizedQuery = SearchQueries.normalize(query);
        if (!currentNormalizedQuery.equals(normalizedQuery)) {
            replaceHighlightedTargets(List.of());
        }
        currentNormalizedQuery = normalizedQuery;
    }

    String currentNormalizedQuery() {
        return currentNormalizedQuery;
    }

    boolean isActive(StorageScope scope) {
        return activeTarget != null && activeTarget.scope().equals(scope);
    }

    Optional<LocatorTarget> activeTarget() {
        return Optional.ofNullable(activeTarget);
    }

    /**
     * Hidden when invalidated, or when the target's world or dimension differs from the current
     * one; a null current key never matches.
     */
    Optional<LocatorTarget> renderableTarget(String currentWorldKey, String currentDimensionId) {
        if (activeTarget == null || activeTarget.invalidated()) {
            return Optional.empty();
        }

        StorageScope scope = activeTarget.scope();
        if (!scope.worldKey().equals(currentWorldKey) || !scope.dimensionId().equals(currentDimensionId)) {
            return Optional.empty();
        }

        return Optional.of(activeTarget);
    }

    boolean highlightAllMatchingEnabled() {
        return highlightAllMatchingEnabled;
    }

    /**
     * Turning either flag off drops every highlight, including those of the other kind; turning it
     * on leaves the list as it is.
     */
    void setHighlightAllMatchingEnabled(boolean enabled) {
        highlightAllMatchingEnabled = enabled;
        saveHighlightAllMatchingEnabled();
        if (!enabled) {
            replaceHighlightedTargets(List.of());
        }
    }

    void toggleHighlightAllMatchingEnabled() {
        setHighlightAllMatchingEnabled(!highlightAllMatchingEnabled);
    }

    boolean whitelistHighlightingEnabled() {
        return whitelistHighlightingEnabled;
    }

    void setWhitelistHighlightingEnabled(boolean enabled) {
        whitelistHighlightingEnabled = enabled;
        saveWhitelistHighlightingEnabled();
        if (!enabled) {
            replaceHighlightedTargets(List.of());
        }
    }

    void toggleWhitelistHighlightingEnabled() {
        setWhitelistHighlightingEnabled(!whitelistHighlightingEnabled);
    }

    /**
     * A null argument means no highlights; List.copyOf rejects null elements and detaches the list
     * from the caller's collection.
     */
    void replaceHighlightedTargets(Collection<HighlightedContainer> targets) {
        highlightedTargets = List.copyOf(targets == null ? List.of() : targets);
    }

    List<HighlightedContainer> highlightedTargets() {
        return highlightedTargets;
    }

    List<HighlightedContainer> renderableHighlightedTargets(String currentWorldKey, String currentDimensionId) {
        return highlightedTargets.stream()
                .filter(highlight -> highlight.container().worldKey().equals(currentWorldKey))
                .filter(highlight -> highlight.container().dimensionId().equals(currentDimensionId))
                .toList();
    }

    /**
     * Keeps the target unless auto-remove is on, the container is the target's, and it no longer
     * matches the query. In that case it clears the target and returns its scope.
     */
    Optional<StorageScope> evaluateActiveTarget(RememberedContainer container) {
        if (!autoRemoveActive() || activeTarget == null || container == null) {
            return Optional.empty();
        }

        if (!activeTarget.scope().equals(container.scope())) {
            return Optional.empty();
        }

        if (matchesCurrentQuery(container)) {
            return Optional.empty();
        }

        StorageScope removedScope = activeTarget.scope();
        clear();
        return Optional.of(removedScope);
    }

    /**
     * For browse queries the results are not consulted: the target goes only if the query excludes
     * its position or it was invalidated. Otherwise it stays only if some waypoint-eligible result
     * has the same scope, and a null results collection counts as absent.
     */
    Optional<StorageScope> evaluateActiveTargetAgainstResults(Collection<InventorySearchResult> results) {
        if (!autoRemoveActive() || activeTarget == null) {
            return Optional.empty();
        }

        if (SearchQueries.isBrowseQuery(currentNormalizedQuery)) {
            if (isExcludedByCurrentQuery(activeTarget.scope())) {
                StorageScope removedScope = activeTarget.scope();
                clear();
                return Optional.of(removedScope);
            }

            if (activeTarget.invalidated()) {
                StorageScope removedScope = activeTarget.scope();
                clear();
                return Optional.of(removedScope);
            }

            return Optional.empty();
        }

        StorageScope activeScope = activeTarget.scope();
        boolean present = results != null && results.stream()
                .filter(InventorySearchResult::waypointEligible)
                .map(InventorySearchResult::container)
                .map(RememberedContainer::scope)
                .anyMatch(activeScope::equals);
        if (present) {
            return Optional.empty();
        }

        StorageScope removedScope = activeTarget.scope();
        clear();
        return Optional.of(removedScope);
    }

    /**
     * Example: type trapped_chest at 10, 64, -3 gives trapped chest | 10, 64, -3.
     */
    static String labelFor(RememberedContainer container) {
        return formatContainerType(container.containerType())
                + " | "
                + container.x()
                + ", "
                + container.y()
                + ", "
                + container.z();
    }

    static String formatContainerType(String containerType) {
        return containerType.replace('_', ' ');
    }

    /**
     * Overwrites the mode and both flags without saving them back; highlights are cleared only
     * when both highlight kinds end up disabled.
     */
    private void loadPreferences(String currentWorldKey) {
        if (preferenceStore == null) {
            return;
        }

        LocatorPreferenceStore.Preferences preferences = preferenceStore.preferencesFor(currentWorldKey);
        mode = preferences.mode();
        highlightAllMatchingEnabled = preferences.highlightAllMatchingEnabled();
        whitelistHighlightingEnabled = preferences.whitelistHighlightingEnabled();
        if (!highlightAllMatchingEnabled && !whitelistHighlightingEnabled) {
            replaceHighlightedTargets(List.of());
        }
    }

    private void saveMode() {
        if (preferenceStore != null) {
            preferenceStore.setMode(worldKey, mode);
        }
    }

    private void saveHighlightAllMatchingEnabled() {
        if (preferenceStore != null) {
            preferenceStore.setHighlightAllMatchingEnabled(worldKey, highlightAllMatchingEnabled);
        }
    }

    private void saveWhitelistHighlightingEnabled() {
        if (preferenceStore != null) {
            preferenceStore.setWhitelistHighlightingEnabled(worldKey, whitelistHighlightingEnabled);
        }
    }

    /**
     * An excluded position never matches. A browse query keeps any target that is not invalidated,
     * whatever the container holds. Other queries need at least one matching item, so an empty
     * container fails.
     */
    private boolean matchesCurrentQuery(RememberedContainer container) {
        if (isExcludedByCurrentQuery(container.scope())) {
            return false;
        }

        if (SearchQueries.isBrowseQuery(currentNormalizedQuery)) {
            return !activeTarget.invalidated();
        }

        SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(currentNormalizedQuery);

        for (RememberedItem item : container.items()) {
            if (item.matches(parsedQuery)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses the current query again on each call and tests the scope's dimension and coordinates
     * against each container exclusion.
     */
    private boolean isExcludedByCurrentQuery(StorageScope scope) {
        SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(currentNormalizedQuery);

        for (SearchQueries.ContainerExclusion exclusion : parsedQuery.containerExclusions()) {
            if (exclusion.matches(scope.dimensionId(), scope.x(), scope.y(), scope.z())) {
                return true;
            }
        }

        return false;
    }

    /**
     * next cycles OFF to REMOVE to REMOVE_AND_NEXT and back to OFF. Both REMOVE modes enable
     * auto-remove, and only REMOVE_AND_NEXT also selects the next target.
     */
    enum LocatorMode {
        OFF,
        REMOVE,
        REMOVE_AND_NEXT;

        LocatorMode next() {
            return switch (this) {
                case OFF -> REMOVE;
                case REMOVE -> REMOVE_AND_NEXT;
                case REMOVE_AND_NEXT -> OFF;
            };
        }

        boolean autoRemoveActive() {
            return this != OFF;
        }

        boolean autoSelectNextActive() {
            return this == REMOVE_AND_NEXT;
        }
    }

    /**
     * Declaration order is precedence in mergeHighlightedTargets: later constants win, so MATCHING
     * outranks WHITELIST_ACCEPTS, which outranks WHITELIST_BLOCKED. Reordering the constants
     * changes which highlight survives.
     */
    enum HighlightKind {
        WHITELIST_BLOCKED,
        WHITELIST_ACCEPTS,
        MATCHING
    }

    /**
     * Keeps one highlight per scope, the one whose kind has the highest ordinal, and keeps the
     * first one seen when kinds are equal; null entries are skipped. The output follows each
     * scope's first appearance, because replacing a LinkedHashMap value keeps its position.
     * Example: BLOCKED then MATCHING for one scope gives the MATCHING entry in the first slot.
     */
    static List<HighlightedContainer> mergeHighlightedTargets(Collection<HighlightedContainer> highlights) {
        Map<StorageScope, HighlightedContainer> merged = new LinkedHashMap<>();
        for (HighlightedContainer highlight : highlights == null ? List.<HighlightedContainer>of() : highlights) {
            if (highlight == null || highlight.container() == null) {
                continue;
            }

            StorageScope scope = highlight.container().scope();
            HighlightedContainer previous = merged.get(scope);
            if (previous == null || highlight.kind().ordinal() > previous.kind().ordinal()) {
                merged.put(scope, highlight);
            }
        }

        return List.copyOf(merged.values());
    }

    record HighlightedContainer(RememberedContainer container, HighlightKind kind) {
        HighlightedContainer {
            container = Objects.requireNonNull(container, "container");
            kind = Objects.requireNonNull(kind, "kind");
        }
    }

    /**
     * invalidated is false from select and becomes true only through withInvalidated, which copies
     * the other fields.
     */
    record LocatorTarget(StorageScope scope, String containerType, String label, boolean invalidated) {
        LocatorTarget {
            scope = Objects.requireNonNull(scope, "scope");
            containerType = Objects.requireNonNull(containerType, "containerType");
            label = Objects.requireNonNull(label, "label");
        }

        LocatorTarget withInvalidated() {
            return new LocatorTarget(scope, containerType, label, true);
        }
    }
}
