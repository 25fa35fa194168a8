/*
 * Tests how ChestStorageHelper handles chest block states. It names chest states, maps both halves
 * of a double chest to one canonical position, accepts a loaded pair only when both halves agree,
 * and widens highlight bounds across a confirmed pair. Each case builds north-facing states with
 * chest() and a two-block ClientLevel with level(). The level's partnerLoaded flag decides whether
 * the right half can be seen.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Chests face north, so a LEFT half at x pairs with the RIGHT half at x + 1. */
class ChestStorageHelperTest {
    /**
     * LEFT at x = 15 lies in chunk 0 (15 >> 4 = 0) and RIGHT at x = 16 lies in chunk 1 (16 >> 4 =
     * 1), so the pair straddles a chunk border.
     */
    private static final BlockPos LEFT = new BlockPos(15, 64, 5);
    private static final BlockPos RIGHT = new BlockPos(16, 64, 5);

    /**
     * Fixes the facing to north so that, per the class comment, the two halves sit side by side
     * along x and only the chest type varies between cases.
     */
    private static BlockState chest(Block block, ChestType type) {
        return block.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, type);
    }

    /**
     * Builds a level holding just the two given states at LEFT and RIGHT.
     */
    private static ClientLevel level(BlockState left, BlockState right, boolean partnerLoaded) {
        Map<BlockPos, BlockState> blocks = new HashMap<>(Map.of(LEFT, left, RIGHT, right));
        ClientLevel level = new ClientLevel(Level.OVERWORLD, blocks, new HashMap<>());
        // Chunk (0, 0) holds LEFT and is always loaded, while chunk (1, 0) holds RIGHT and is
        // loaded only when partnerLoaded is true.
        level.getChunkSource().load(0, 0);
        if (partnerLoaded) {
            level.getChunkSource().load(1, 0);
        }
        return level;
    }

    @Test
    void storageTypeNamesChestFamiliesAndTheirDoubles() {
        // A single chest keeps the plain name, and either half of a pair gets the "double_"
        // prefix.
        assertEquals(Optional.of("chest"), ChestStorageHelper.storageType(chest(Blocks.CHEST, ChestType.SINGLE)));
        assertEquals(Optional.of("double_chest"), ChestStorageHelper.storageType(chest(Blocks.CHEST, ChestType.RIGHT)));
        assertEquals(Optional.of("double_trapped_chest"), ChestStorageHelper.storageType(chest(Blocks.TRAPPED_CHEST, ChestType.LEFT)));
        // An oxidized copper chest still maps to "double_copper_chest", so the oxidation stage is
        // not part of the type name.
        assertEquals(Optional.of("double_copper_chest"), ChestStorageHelper.storageType(chest(Blocks.OXIDIZED_COPPER_CHEST, ChestType.LEFT)));
        // A barrel is not a chest and yields no type.
        assertEquals(Optional.empty(), ChestStorageHelper.storageType(Blocks.BARREL.defaultBlockState()));
    }

    @Test
    void bothHalvesResolveToTheSmallerPosition() {
        // Resolving from either half must agree on the canonical position, while connectedPos
        // always names the other half as seen from the queried block.
        ChestStorageHelper.ResolvedChest fromLeft = ChestStorageHelper.resolve(LEFT, chest(Blocks.CHEST, ChestType.LEFT)).orElseThrow();
        ChestStorageHelper.ResolvedChest fromRight = ChestStorageHelper.resolve(RIGHT, chest(Blocks.CHEST, ChestType.RIGHT)).orElseThrow();
        assertEquals(LEFT, fromLeft.canonicalPos());
        assertEquals(RIGHT, fromLeft.connectedPos());
        assertEquals(LEFT, fromRight.canonicalPos());
        assertEquals(LEFT, fromRight.connectedPos());
        // A single chest has no partner, so resolve gives nothing.
        assertTrue(ChestStorageHelper.resolve(LEFT, chest(Blocks.CHEST, ChestType.SINGLE)).isEmpty());
        // With equal x and y, the smaller z (-3 below -2) wins.
        assertEquals(new BlockPos(3, 64, -3), ChestStorageHelper.canonical(new BlockPos(3, 64, -2), new BlockPos(3, 64, -3)));
        // With equal x, the lower y (63) wins even though its z (9) is far larger than -2, so y
        // outranks z in the ordering.
        assertEquals(new BlockPos(3, 63, 9), ChestStorageHelper.canonical(new BlockPos(3, 64, -2), new BlockPos(3, 63, 9)));
    }

    @Test
    void aLoadedPairMustBeConfirmedFromBothSides() {
        BlockState left = chest(Blocks.CHEST, ChestType.LEFT);
        // Querying from the right half still yields LEFT as canonical once both halves are loaded
        // and point at each other.
        assertEquals(LEFT, ChestStorageHelper.resolveLoadedDoubleChest(level(left, chest(Blocks.CHEST, ChestType.RIGHT), true), RIGHT).orElseThrow().canonicalPos());
        // The partner's chunk is not loaded, so the pair cannot be confirmed.
        assertTrue(ChestStorageHelper.resolveLoadedDoubleChest(level(left, chest(Blocks.CHEST, ChestType.RIGHT), false), LEFT).isEmpty());
        // These three cases fail for a partner that is single, one that is also LEFT, and one of a
        // different chest block.
        assertTrue(ChestStorageHelper.resolveLoadedDoubleChest(level(left, chest(Blocks.CHEST, ChestType.SINGLE), true), LEFT).isEmpty());
        assertTrue(ChestStorageHelper.resolveLoadedDoubleChest(level(left, chest(Blocks.CHEST, ChestType.LEFT), true), LEFT).isEmpty());
        assertTrue(ChestStorageHelper.resolveLoadedDoubleChest(level(left, chest(Blocks.TRAPPED_CHEST, ChestType.RIGHT), true), LEFT).isEmpty());
    }

    @Test
    void highlightSpansBothHalvesOfAConfirmedPair() {
        // The chest shape is inset by 1/16 on each side and is 14/16 high, so the pair's box runs
        // from 1/16 to 1 + 15/16 along x, measured from LEFT.
        double in = 1 / 16D;
        double out = 15 / 16D;
        assertEquals(new AABB(in, 0, in, 1 + out, 14 / 16D, out),
            ChestStorageHelper.highlightBounds(level(chest(Blocks.CHEST, ChestType.LEFT), chest(Blocks.CHEST, ChestType.RIGHT), true), LEFT));
        // When the partner is single, the box stays one chest wide.
        assertEquals(new AABB(in, 0, in, out, 14 / 16D, out),
            ChestStorageHelper.highlightBounds(level(chest(Blocks.CHEST, ChestType.LEFT), chest(Blocks.CHEST, ChestType.SINGLE), true), LEFT));
        // A position with no chest gets the full unit cube.
        assertEquals(new AABB(0, 0, 0, 1, 1, 1),
            ChestStorageHelper.highlightBounds(level(chest(Blocks.CHEST, ChestType.LEFT), chest(Blocks.CHEST, ChestType.SINGLE), true), new BlockPos(0, 70, 0)));
    }
}
