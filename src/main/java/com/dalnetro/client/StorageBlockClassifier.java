/*
 * Maps a block state to the storage type string stored with a remembered container, or to empty
 * when the block is not a storage block. ChestStorageHelper is asked first, so its chest types
 * take precedence. The rest are matched by block identity, and every ShulkerBoxBlock, whatever its
 * color, maps to the single type shulker_box.
 */
package com.dalnetro.client;

import java.util.Optional;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;

final class StorageBlockClassifier {
    private StorageBlockClassifier() {
    }

    static Optional<String> storageType(BlockState state) {
        Optional<String> chestType = ChestStorageHelper.storageType(state);
        if (chestType.isPresent()) {
            return chestType;
        }
        Block block = state.getBlock();
        if (block == Blocks.BARREL) {
            return Optional.of("barrel");
        }
        if (block instanceof ShulkerBoxBlock) {
            return Optional.of("shulker_box");
        }
        if (block == Blocks.HOPPER) {
            return Optional.of("hopper");
        }
        if (block == Blocks.DROPPER) {
            return Optional.of("dropper");
        }
        if (block == Blocks.DISPENSER) {
            return Optional.of("dispenser");
        }
        // Empty makes callers treat the block as non-storage, so targetAt produces no target and a
        // block change there forgets nothing.
        return Optional.empty();
    }
}
