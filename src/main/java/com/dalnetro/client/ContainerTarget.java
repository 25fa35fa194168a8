/*
 * Describes an opened container: world, dimension, storage position, type and observation time,
 * plus for a double chest the clicked half and its partner. The scope methods turn these positions
 * into StorageScope keys, e.g. to find data kept under a non-canonical half after the canonical
 * one is saved.
 */
package com.dalnetro.client;

import com.dalnetro.storage.StorageScope;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

record ContainerTarget(
        String worldKey,
        String dimensionId,
        BlockPos pos,
        String containerType,
        long observedAtMillis,
        BlockPos interactedPos,
        BlockPos connectedPos
) {
    /**
     * Single-block form: the interacted position equals pos and there is no partner, so
     * staleScopesAfterSave is empty and allAffectedScopes has one entry.
     */
    ContainerTarget(String worldKey, String dimensionId, BlockPos pos, String containerType, long observedAtMillis) {
        this(worldKey, dimensionId, pos.immutable(), containerType, observedAtMillis, pos.immutable(), null);
    }

    static ContainerTarget doubleChest(
            String worldKey,
            String dimensionId,
            ChestStorageHelper.ResolvedChest chest,
            long observedAtMillis
    ) {
        return new ContainerTarget(
                worldKey,
                dimensionId,
                chest.canonicalPos(),
                chest.containerType(),
                observedAtMillis,
                chest.interactedPos(),
                chest.connectedPos());
    }

    boolean isRecent(long nowMillis) {
        // Inclusive 1.5 second window: observed at 1000, now 2500 is recent and 2501 is not.
        return nowMillis - observedAtMillis <= 1_500L;
    }

    StorageScope scope() {
        return scope(pos);
    }

    List<StorageScope> staleScopesAfterSave() {
        if (connectedPos == null) {
            return List.of();
        }
        List<StorageScope> scopes = new ArrayList<>();
        scopes.add(scope(interactedPos));
        scopes.add(scope(connectedPos));
        // Drops the canonical scope; if the interacted half is canonical, only the partner's scope
        // remains.
        scopes.removeIf(scope -> scope.equals(scope()));
        return scopes;
    }

    List<StorageScope> allAffectedScopes() {
        List<StorageScope> scopes = new ArrayList<>();
        scopes.add(scope());
        if (interactedPos != null) {
            scopes.add(scope(interactedPos));
        }
        if (connectedPos != null) {
            scopes.add(scope(connectedPos));
        }
        // distinct removes repeats, e.g. the single-block form where interactedPos equals pos
        // yields one scope.
        return scopes.stream().distinct().toList();
    }

    private StorageScope scope(BlockPos scopePos) {
        return new StorageScope(worldKey, dimensionId, scopePos.getX(), scopePos.getY(), scopePos.getZ());
    }
}
