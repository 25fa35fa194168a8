// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Members are added by Blocks when it registers them (Block.isIn). */
public final class BlockTags {
    public static final TagKey<Block> COPPER_CHESTS = create("copper_chests");

    private BlockTags() {
    }

    private static TagKey<Block> create(String path) {
        return TagKey.create(BuiltInRegistries.BLOCK.key(), Identifier.withDefaultNamespace(path));
    }
}
