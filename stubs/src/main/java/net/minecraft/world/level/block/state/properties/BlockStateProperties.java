// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Direction> FACING = new Property<>("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /**
     * Lists north, south, west, east, whereas Minecraft's horizontal plane order is north, east,
     * south, west.
     */
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final Property<Direction> FACING_HOPPER = new Property<>("facing",
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final Property<ChestType> CHEST_TYPE = new Property<>("type", ChestType.values());

    private BlockStateProperties() {
    }
}
