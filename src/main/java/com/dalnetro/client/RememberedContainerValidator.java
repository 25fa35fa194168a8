/*
 * Decides whether a remembered container still matches the blocks now loaded in the client world,
 * returning VALID, STALE or UNKNOWN. The ClientLevel overloads wrap the level in ClientLevelBlocks
 * and delegate to the LoadedBlocks overloads, which hold all the logic. UNKNOWN means the state
 * cannot be checked from here. STALE means loaded blocks contradict the record, and double chests
 * need both halves to agree.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.StorageScope;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

final class RememberedContainerValidator {
    private RememberedContainerValidator() {
    }

    static ValidationResult validate(
            RememberedContainer container,
            String currentWorldKey,
            String currentDimensionId,
            ClientLevel level
    ) {
        return validate(container, currentWorldKey, currentDimensionId, new ClientLevelBlocks(level));
    }

    static ValidationResult validate(
            RememberedContainer container,
            String currentWorldKey,
            String currentDimensionId,
            LoadedBlocks blocks
    ) {
        return validateScopeAndType(
                container.scope(),
                container.containerType(),
                currentWorldKey,
                currentDimensionId,
                blocks
        );
    }

    static ValidationResult validateScopeAndType(
            StorageScope scope,
            String containerType,
            String currentWorldKey,
            String currentDimensionId,
            ClientLevel level
    ) {
        return validateScopeAndType(scope, containerType, currentWorldKey, currentDimensionId, new ClientLevelBlocks(level));
    }

    static ValidationResult validateScopeAndType(
            StorageScope scope,
            String containerType,
            String currentWorldKey,
            String currentDimensionId,
            LoadedBlocks blocks
    ) {
        // Ender chest types are never compared with blocks and always give UNKNOWN.
        if (EnderChestStorage.isEnderChestType(containerType)) {
            return ValidationResult.UNKNOWN;
        }

        // A container in another world or dimension cannot be inspected, so it is not treated as
        // removed.
        if (!scope.worldKey().equals(currentWorldKey) || !scope.dimensionId().equals(currentDimensionId)) {
            return ValidationResult.UNKNOWN;
        }

        BlockPos pos = new BlockPos(scope.x(), scope.y(), scope.z());
        // An unloaded chunk gives UNKNOWN rather than STALE, so a container out of range is not
        // reported as gone.
        if (!blocks.hasChunkAt(pos)) {
            return ValidationResult.UNKNOWN;
        }

        BlockState state = blocks.getBlockState(pos);
        // A loaded block that is no storage block at all means the remembered container is gone.
        Optional<String> loadedType = StorageBlockClassifier.storageType(state);
        if (loadedType.isEmpty()) {
            return ValidationResult.STALE;
        }

        // A remembered double chest takes the pair check whatever type the single block reports.
        if (isRememberedDoubleChest(containerType)) {
            return validateDoubleChest(scope, containerType, pos, state, blocks);
        }

        // For other types the loaded storage type must equal the remembered one exactly.
        return loadedType.filter(containerType::equals).isPresent()
                ? ValidationResult.VALID
                : ValidationResult.STALE;
    }

    /**
     * Resolves the chest at pos and then its partner. A partner in an unloaded chunk gives
     * UNKNOWN. Halves that fail to resolve, differ in family, disagree on the canonical position
     * or do not point back give STALE. Finally the scope rebuilt from the resolved chest in the
     * remembered world and dimension, and its type, must equal the remembered ones.
     */
    private static ValidationResult validateDoubleChest(
            StorageScope scope,
            String containerType,
            BlockPos pos,
            BlockState state,
            LoadedBlocks blocks
    ) {
        Optional<ChestStorageHelper.ResolvedChest> resolved = ChestStorageHelper.resolve(pos, state);
        if (resolved.isEmpty()) {
            return ValidationResult.STALE;
        }

        BlockPos connectedPos = resolved.get().connectedPos();
        if (!blocks.hasChunkAt(connectedPos)) {
            return ValidationResult.UNKNOWN;
        }

        BlockState connectedState = blocks.getBlockState(connectedPos);
        Optional<ChestStorageHelper.ResolvedChest> connected = ChestStorageHelper.resolve(connectedPos, connectedState);
        // Both halves must resolve to the same chest and point at each other.
        if (connected.isEmpty()
                || !ChestStorageHelper.sameChestFamily(state, connectedState)
                || !connected.get().canonicalPos().equals(resolved.get().canonicalPos())
                || !connected.get().connectedPos().equals(pos)) {
            return ValidationResult.STALE;
        }

        StorageScope loadedScope = resolved.get().scope(scope.worldKey(), scope.dimensionId());
        return loadedScope.equals(scope) && resolved.get().containerType().equals(containerType)
                ? ValidationResult.VALID
                : ValidationResult.STALE;
    }

    private static boolean isRememberedDoubleChest(String containerType) {
        return ChestStorageHelper.isDoubleChestType(containerType);
    }

    /**
     * VALID: loaded blocks match the record; STALE: they contradict it; UNKNOWN: they cannot be
     * inspected.
     */
    enum ValidationResult {
        VALID,
        STALE,
        UNKNOWN
    }

    /**
     * Block access used by validation, so it can run against sources other than a ClientLevel.
     */
    interface LoadedBlocks {
        boolean hasChunkAt(BlockPos pos);

        BlockState getBlockState(BlockPos pos);
    }

    private record ClientLevelBlocks(ClientLevel level) implements LoadedBlocks {
        @Override
        public boolean hasChunkAt(BlockPos pos) {
            // Chunk presence is decided by ClientLoadedChunks, not by the level directly.
            return ClientLoadedChunks.hasChunkAt(level, pos);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.getBlockState(pos);
        }
    }
}
