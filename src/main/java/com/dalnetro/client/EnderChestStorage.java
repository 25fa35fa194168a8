/*
 * Gives each player's ender chest one storage scope per world that is not tied to any block:
 * coordinates 0,0,0 and a dimension id made from a fixed prefix plus the player's UUID. The
 * predicates tell these synthetic scopes apart from block-position scopes. normalizeLegacy folds
 * block-scoped ender chest records into the current player's synthetic scope, keeping the record
 * seen most recently and listing the block scopes to drop.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.StorageScope;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class EnderChestStorage {
    public static final String CONTAINER_TYPE = "ender_chest";

    private static final String DIMENSION_PREFIX = "dalnetro:ender_chest/";

    private EnderChestStorage() {
    }

    public static StorageScope scope(String worldKey, UUID playerUuid) {
        Objects.requireNonNull(worldKey, "worldKey");
        Objects.requireNonNull(playerUuid, "playerUuid");
        return new StorageScope(worldKey, dimensionId(playerUuid), 0, 0, 0);
    }

    /**
     * Lowercased with Locale.ROOT so the id does not depend on the default locale.
     */
    public static String dimensionId(UUID playerUuid) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        return DIMENSION_PREFIX + playerUuid.toString().toLowerCase(Locale.ROOT);
    }

    public static boolean isEnderChest(RememberedContainer container) {
        return container != null && isEnderChestType(container.containerType());
    }

    public static boolean isEnderChestType(String containerType) {
        return CONTAINER_TYPE.equals(containerType);
    }

    /**
     * Synthetic means all coordinates are zero and the dimension id carries the ender chest
     * prefix; a block scope at 0,0,0 in a normal dimension does not qualify.
     */
    public static boolean isSyntheticScope(StorageScope scope) {
        return scope != null
            && scope.x() == 0
            && scope.y() == 0
            && scope.z() == 0
            && scope.dimensionId().startsWith(DIMENSION_PREFIX);
    }

    /**
     * Rebuilds the player's scope for the same world and compares with equals, so another player's
     * ender chest scope gives false.
     */
    public static boolean isCurrentPlayerScope(StorageScope scope, UUID playerUuid) {
        return scope != null && playerUuid != null && scope(scope.worldKey(), playerUuid).equals(scope);
    }

    public static boolean isCurrentPlayerEnderChest(RememberedContainer container, UUID playerUuid) {
        return isEnderChest(container)
            && playerUuid != null
            && scope(container.worldKey(), playerUuid).equals(container.scope());
    }

    public static boolean isLegacyBlockScoped(RememberedContainer container) {
        return isEnderChest(container) && !isSyntheticScope(container.scope());
    }

    /**
     * Candidates are ender chests still at a block scope plus any already at this player's scope;
     * other players' synthetic scopes are left alone. Example: block-scoped records seen at 100
     * and 200 ms and no current one give the 200 record moved to the synthetic scope, with both
     * block scopes listed as stale.
     */
    public static Optional<Normalization> normalizeLegacy(String worldKey, UUID playerUuid, List<RememberedContainer> containers) {
        StorageScope currentScope = scope(worldKey, playerUuid);
        List<RememberedContainer> candidates = containers.stream()
            .filter(EnderChestStorage::isEnderChest)
            .filter(container -> isLegacyBlockScoped(container) || currentScope.equals(container.scope()))
            .toList();
        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        List<StorageScope> staleScopes = candidates.stream()
            .filter(EnderChestStorage::isLegacyBlockScoped)
            .map(RememberedContainer::scope)
            .distinct()
            .toList();
        RememberedContainer newest = candidates.stream()
            .max(Comparator.comparingLong(RememberedContainer::lastSeenEpochMillis))
            .orElse(null);
        if (newest == null) {
            return Optional.empty();
        }

        // Nothing is written when the newest record already sits at the current scope and no stale
        // scopes remain.
        boolean needsWrite = !staleScopes.isEmpty()
            || !currentScope.equals(newest.scope())
            || !CONTAINER_TYPE.equals(newest.containerType());
        if (!needsWrite) {
            return Optional.empty();
        }
        return Optional.of(new Normalization(
            newest.withScopeAndType(currentScope, CONTAINER_TYPE),
            staleScopes
        ));
    }

    /**
     * Stale scopes are copied into an immutable list; null becomes an empty list.
     */
    public record Normalization(RememberedContainer container, List<StorageScope> staleScopes) {
        public Normalization {
            staleScopes = List.copyOf(staleScopes == null ? List.of() : staleScopes);
        }
    }
}
