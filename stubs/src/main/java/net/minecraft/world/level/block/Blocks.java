// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", new Block() {
        @Override
        public VoxelShape getShape(BlockState state, Level level, BlockPos pos) {
            return VoxelShape.EMPTY;
        }
    });
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block OAK_SAPLING = register("oak_sapling", new Block());
    public static final Block WHITE_WOOL = register("white_wool", new Block());
    public static final Block WHITE_BANNER = register("white_banner", new Block());
    public static final Block PLAYER_HEAD = register("player_head", new Block());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    /**
     * The game's copper chest tag also holds the waxed copper chests, which are not registered
     * here.
     */
    public static final Block COPPER_CHEST = register("copper_chest", new CopperChestBlock(), BlockTags.COPPER_CHESTS);
    public static final Block EXPOSED_COPPER_CHEST =
            register("exposed_copper_chest", new CopperChestBlock(), BlockTags.COPPER_CHESTS);
    public static final Block WEATHERED_COPPER_CHEST =
            register("weathered_copper_chest", new CopperChestBlock(), BlockTags.COPPER_CHESTS);
    public static final Block OXIDIZED_COPPER_CHEST =
            register("oxidized_copper_chest", new CopperChestBlock(), BlockTags.COPPER_CHESTS);
    /**
     * Only facing properties here; the game's ender chest also has waterlogged, barrel open,
     * hopper enabled, dropper and dispenser triggered.
     */
    public static final Block ENDER_CHEST = register("ender_chest", new Block(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block BARREL = register("barrel", new Block(BlockStateProperties.FACING));
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(null));
    public static final Block WHITE_SHULKER_BOX =
            register("white_shulker_box", new ShulkerBoxBlock(DyeColor.WHITE));
    public static final Block RED_SHULKER_BOX =
            register("red_shulker_box", new ShulkerBoxBlock(DyeColor.RED));
    public static final Block BLUE_SHULKER_BOX =
            register("blue_shulker_box", new ShulkerBoxBlock(DyeColor.BLUE));
    public static final Block HOPPER = register("hopper", new Block(BlockStateProperties.FACING_HOPPER));
    public static final Block DROPPER = register("dropper", new Block(BlockStateProperties.FACING));
    public static final Block DISPENSER = register("dispenser", new Block(BlockStateProperties.FACING));

    private Blocks() {
    }

    public static void bootstrap() {
    }

    @SafeVarargs
    private static Block register(String path, Block block, TagKey<Block>... tags) {
        for (TagKey<Block> tag : tags) {
            block.addTag(tag);
        }
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(path), block);
    }
}
