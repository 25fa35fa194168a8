/*
 * Classifies chest block states into storage type names and, for double chests, resolves both
 * halves to one canonical position so they share a single storage scope. storageType gives a
 * single or double name. resolve works from one block state alone. resolveLoadedDoubleChest then
 * checks in the client level that both halves' chunks are loaded and that the partner block points
 * back with the same canonical position and chest family. highlightBounds uses that check to merge
 * both halves' shapes into one box relative to the canonical block. The canonical half is the
 * smaller position by x, then y, then z.
 */
package com.dalnetro.client;

import com.dalnetro.storage.StorageScope;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CopperChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ChestStorageHelper {
    static final String SINGLE_CHEST = "chest";
    static final String SINGLE_TRAPPED_CHEST = "trapped_chest";
    static final String SINGLE_COPPER_CHEST = "copper_chest";
    static final String DOUBLE_CHEST = "double_chest";
    static final String DOUBLE_TRAPPED_CHEST = "double_trapped_chest";
    static final String DOUBLE_COPPER_CHEST = "double_copper_chest";

    private ChestStorageHelper() {
    }

    /**
     * Example: a trapped chest whose TYPE is LEFT gives "double_trapped_chest"; a non-chest block
     * gives empty.
     */
    static Optional<String> storageType(BlockState state) {
        return baseType(state).map(baseType -> isDoubleChestState(state) ? doubleType(baseType) : baseType);
    }

    static Optional<ResolvedChest> resolve(BlockPos pos, BlockState state) {
        Optional<String> baseType = baseType(state);
        // A single chest resolves to empty, so callers treat empty as "not a double chest".
        if (baseType.isEmpty() || !isDoubleChestState(state)) {
            return Optional.empty();
        }

        // Positions are stored as immutable copies, since a caller may pass a mutable position.
        BlockPos connectedPos = ChestBlock.getConnectedBlockPos(pos, state).immutable();
        BlockPos canonicalPos = canonical(pos, connectedPos);
        return Optional.of(new ResolvedChest(
                canonicalPos,
                pos.immutable(),
                connectedPos,
                doubleType(baseType.get())));
    }

    static Optional<ResolvedChest> resolveLoadedDoubleChest(ClientLevel level, BlockPos pos) {
        // An unloaded chunk gives no real block state, so resolution stops instead of guessing.
        if (!ClientLoadedChunks.hasChunkAt(level, pos)) {
            return Optional.empty();
        }

        BlockState state = level.getBlockState(pos);
        Optional<ResolvedChest> resolved = resolve(pos, state);
        if (resolved.isEmpty() || !ClientLoadedChunks.hasChunkAt(level, resolved.get().connectedPos())) {
            return Optional.empty();
        }

        BlockState connectedState = level.getBlockState(resolved.get().connectedPos());
        Optional<ResolvedChest> connected = resolve(resolved.get().connectedPos(), connectedState);
        // The partner must itself resolve as a double chest of the same family, agree on the
        // canonical position and name this pos as its partner; otherwise, e.g. when the neighbour
        // is now a single chest, the pair is rejected.
        if (connected.isEmpty()
                || !sameChestFamily(state, connectedState)
                || !connected.get().canonicalPos().equals(resolved.get().canonicalPos())
                || !connected.get().connectedPos().equals(pos)) {
            return Optional.empty();
        }
        return resolved;
    }

    /**
     * Returns bounds local to canonicalPos; with halves at x=10 and x=11 and canonical x=10, the
     * merged box spans roughly 0 to 2 along x.
     */
    static AABB highlightBounds(ClientLevel level, BlockPos canonicalPos) {
        BlockState canonicalState = level.getBlockState(canonicalPos);
        AABB bounds = localBounds(canonicalState, level, canonicalPos);
        Optional<ResolvedChest> resolved = resolveLoadedDoubleChest(level, canonicalPos);
        if (resolved.isEmpty()) {
            return bounds;
        }

        // Both shapes are moved to world coordinates before merging so their relative offset is
        // kept, then the result is shifted back.
        AABB canonicalWorldBounds = bounds.move(canonicalPos);
        BlockPos connectedPos = resolved.get().connectedPos();
        AABB connectedWorldBounds = localBounds(level.getBlockState(connectedPos), level, connectedPos)
                .move(connectedPos);
        return canonicalWorldBounds.minmax(connectedWorldBounds)
                .move(-canonicalPos.getX(), -canonicalPos.getY(), -canonicalPos.getZ());
    }

    /**
     * Plain and trapped chests are matched by block identity; copper chests by tag or class, so
     * every block in either shares one type.
     */
    private static Optional<String> baseType(BlockState state) {
        Block block = state.getBlock();
        if (block == Blocks.CHEST) {
            return Optional.of(SINGLE_CHEST);
        }
        if (block == Blocks.TRAPPED_CHEST) {
            return Optional.of(SINGLE_TRAPPED_CHEST);
        }
        if (state.is(BlockTags.COPPER_CHESTS) || block instanceof CopperChestBlock) {
            return Optional.of(SINGLE_COPPER_CHEST);
        }
        return Optional.empty();
    }

    /**
     * Returns false when the first state is not a chest, even if both are non-chests and their
     * empty types would otherwise be equal.
     */
    static boolean sameChestFamily(BlockState first, BlockState second) {
        Optional<String> firstType = baseType(first);
        return firstType.isPresent() && firstType.equals(baseType(second));
    }

    static boolean isDoubleChestType(String containerType) {
        return DOUBLE_CHEST.equals(containerType)
                || DOUBLE_TRAPPED_CHEST.equals(containerType)
                || DOUBLE_COPPER_CHEST.equals(containerType);
    }

    /**
     * LEFT or RIGHT counts as double; a block without the TYPE property is never double.
     */
    private static boolean isDoubleChestState(BlockState state) {
        return state.hasProperty(ChestBlock.TYPE) && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE;
    }

    /**
     * Any base other than trapped or copper maps to the plain double type.
     */
    private static String doubleType(String baseType) {
        if (SINGLE_TRAPPED_CHEST.equals(baseType)) {
            return DOUBLE_TRAPPED_CHEST;
        }
        if (SINGLE_COPPER_CHEST.equals(baseType)) {
            return DOUBLE_COPPER_CHEST;
        }
        return DOUBLE_CHEST;
    }

    /**
     * Equal positions return first. Example: (5,64,3) against (5,64,2) ties on x and y, and z 2 <
     * 3, so the second is canonical.
     */
    static BlockPos canonical(BlockPos first, BlockPos second) {
        if (compare(first, second) <= 0) {
            return first.immutable();
        }
        return second.immutable();
    }

    private static int compare(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(first.getY(), second.getY());
        if (y != 0) {
            return y;
        }
        return Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * An empty shape falls back to a full unit cube so there is always a box to draw.
     */
    private static AABB localBounds(BlockState state, ClientLevel level, BlockPos pos) {
        VoxelShape shape = state.getShape(level, pos);
        return shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
    }

    record ResolvedChest(
            BlockPos canonicalPos,
            BlockPos interactedPos,
            BlockPos connectedPos,
            String containerType
    ) {
        /**
         * Keyed by the canonical position, so both halves of a double chest give the same scope.
         */
        StorageScope scope(String worldKey, String dimensionId) {
            return new StorageScope(worldKey, dimensionId, canonicalPos.getX(), canonicalPos.getY(), canonicalPos.getZ());
        }
    }
}
