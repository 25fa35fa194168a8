/*
 * Tests validateScopeAndType, which checks a remembered scope and type against blocks read through
 * LoadedBlocks and returns VALID, STALE or UNKNOWN. validate() builds that view from two
 * positions, x = 1 and x = 2 at y 64 and z 0. Every other position reads as air, and chunks exist
 * only for x up to 2. The world and dimension passed are those of the scope, so only position,
 * type and blocks vary between cases.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalnetro.client.RememberedContainerValidator.ValidationResult;
import com.dalnetro.storage.StorageScope;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import org.junit.jupiter.api.Test;

/** Chests face north, so a LEFT half at x = 1 pairs with the RIGHT half at x = 2; x above 2 is unloaded. */
class RememberedContainerValidatorTest {
    private static final String WORLD = "world:A";
    private static final String DIM = "minecraft:overworld";
    private static final BlockState BARREL = Blocks.BARREL.defaultBlockState();

    private static BlockState chest(Block block, ChestType type) {
        return block.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, type);
    }

    private static ValidationResult validate(int x, String type, BlockState atOne, BlockState atTwo) {
        Map<BlockPos, BlockState> blocks = Map.of(new BlockPos(1, 64, 0), atOne, new BlockPos(2, 64, 0), atTwo);
        RememberedContainerValidator.LoadedBlocks loaded = new RememberedContainerValidator.LoadedBlocks() {
            @Override
            public boolean hasChunkAt(BlockPos pos) {
                // Any x above 2 reports no chunk, so a scope there counts as unloaded.
                return pos.getX() <= 2;
            }

            @Override
            public BlockState getBlockState(BlockPos pos) {
                return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
            }
        };
        return RememberedContainerValidator.validateScopeAndType(new StorageScope(WORLD, DIM, x, 64, 0), type, WORLD, DIM, loaded);
    }

    @Test
    void unseenContainersAreUnknown() {
        // An unloaded position and the "ender_chest" type both give UNKNOWN, the latter even with
        // a barrel loaded at x = 1.
        assertEquals(ValidationResult.UNKNOWN, validate(9, "barrel", BARREL, BARREL));
        assertEquals(ValidationResult.UNKNOWN, validate(1, "ender_chest", BARREL, BARREL));
        // A scope in another dimension is UNKNOWN even with a null LoadedBlocks.
        assertEquals(ValidationResult.UNKNOWN, RememberedContainerValidator.validateScopeAndType(
            new StorageScope(WORLD, "minecraft:the_nether", 1, 64, 0), "hopper", WORLD, DIM, (RememberedContainerValidator.LoadedBlocks) null));
    }

    @Test
    void aLoadedBlockIsValidOnlyWithTheRememberedType() {
        // A loaded barrel is VALID only under the type "barrel", and a different type or a
        // different block makes it STALE.
        assertEquals(ValidationResult.VALID, validate(1, "barrel", BARREL, BARREL));
        assertEquals(ValidationResult.STALE, validate(1, "hopper", BARREL, BARREL));
        assertEquals(ValidationResult.STALE, validate(1, "barrel", Blocks.STONE.defaultBlockState(), BARREL));
    }

    @Test
    void aDoubleChestIsValidOnlyWhenBothHalvesStillPairUnderItsSmallerPosition() {
        BlockState left = chest(Blocks.CHEST, ChestType.LEFT);
        BlockState right = chest(Blocks.CHEST, ChestType.RIGHT);
        // The pair is VALID only under its smaller position x = 1 with the matching double type.
        // It is STALE at x = 2, with a trapped type, when either half is single, or when the
        // partner is a trapped chest.
        assertEquals(ValidationResult.VALID, validate(1, "double_chest", left, right));
        assertEquals(ValidationResult.STALE, validate(2, "double_chest", left, right));
        assertEquals(ValidationResult.STALE, validate(1, "double_trapped_chest", left, right));
        assertEquals(ValidationResult.STALE, validate(1, "double_chest", left, chest(Blocks.CHEST, ChestType.SINGLE)));
        assertEquals(ValidationResult.STALE, validate(1, "double_chest", chest(Blocks.CHEST, ChestType.SINGLE), right));
        assertEquals(ValidationResult.STALE, validate(1, "double_chest", left, chest(Blocks.TRAPPED_CHEST, ChestType.RIGHT)));
    }

    @Test
    void aDoubleChestWhosePartnerIsUnloadedIsUnknown() {
        // The LEFT half at x = 2 has its partner at x = 3, which is unloaded, so the pair cannot
        // be checked.
        assertEquals(ValidationResult.UNKNOWN, validate(2, "double_chest", BARREL, chest(Blocks.CHEST, ChestType.LEFT)));
    }
}
