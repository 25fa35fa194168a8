// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its state properties (defaults: each property's first value), tags and a full-cube shape. */
public class Block {
    private final Map<Map<Property<?>, Object>, BlockState> states = new HashMap<>();
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final BlockState defaultState;

    public Block(Property<?>... properties) {
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        defaultState = stateFor(values);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public final BlockState stateFor(Map<Property<?>, Object> values) {
        return states.computeIfAbsent(values, key -> new BlockState(this, key));
    }

    /**
     * Tags are fixed at registration here; the game binds block tags from data packs.
     */
    public final boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    final void addTag(TagKey<Block> tag) {
        tags.add(tag);
    }

    public VoxelShape getShape(BlockState state, Level level, BlockPos pos) {
        return VoxelShape.BLOCK;
    }
}
