// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.multiplayer;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * The client's view of one dimension. Blocks and container contents live in maps the stand-in
 * world keeps per dimension; a new ClientLevel over them is made on each join or dimension change.
 */
public class ClientLevel extends Level {
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, Container> containers;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, Map<BlockPos, BlockState> blocks, Map<BlockPos, Container> containers) {
        super(dimension, true);
        this.blocks = blocks;
        this.containers = containers;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    private boolean loaded(BlockPos pos) {
        return chunkSource.hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return loaded(pos) ? blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()) : Blocks.AIR.defaultBlockState();
    }

    /**
     * Stores the block; a change in a chunk the client has not loaded happens out of its sight (no
     * update). Replacing a block by another drops its contents, and a broken chest half leaves its
     * partner single, as the game's neighbour update does.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
        if (old.equals(state)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (old.getBlock() != state.getBlock()) {
            containers.remove(pos);
        }
        if (loaded(pos)) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if (old.hasProperty(ChestBlock.TYPE) && old.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                && (old.getBlock() != state.getBlock() || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE)) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, old);
            BlockState otherState = blocks.get(other);
            if (otherState != null && otherState.getBlock() == old.getBlock()
                    && otherState.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                    && ChestBlock.getConnectedBlockPos(other, otherState).equals(pos)) {
                setBlock(other, otherState.setValue(ChestBlock.TYPE, ChestType.SINGLE), flags);
            }
        }
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The inventory of the container block at pos (made on first use), or null for other blocks and the ender chest. */
    public Container containerAt(BlockPos pos) {
        int size = containerSize(getBlockState(pos).getBlock());
        return size == 0 ? null : containers.computeIfAbsent(pos.immutable(), key -> new SimpleContainer(size));
    }

    public static int containerSize(Block block) {
        String id = BuiltInRegistries.BLOCK.getKey(block).getPath();
        if (id.equals("hopper")) {
            return 5;
        }
        if (id.equals("dropper") || id.equals("dispenser")) {
            return 9;
        }
        boolean chestLike = id.equals("chest") || id.equals("trapped_chest") || id.endsWith("copper_chest");
        return chestLike || id.equals("barrel") || id.endsWith("shulker_box") ? 27 : 0;
    }
}
