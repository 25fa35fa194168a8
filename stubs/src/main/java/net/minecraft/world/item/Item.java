// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** An item with an English name, a stack size, its default components and the block it places (air if none). */
public class Item {
    private final Component name;
    private final int maxStackSize;
    private final Block block;
    private final Map<DataComponentType<?>, Object> components;

    public Item(String name, int maxStackSize, Block block, Map<DataComponentType<?>, Object> components) {
        this.name = Component.literal(name);
        this.maxStackSize = maxStackSize;
        this.block = block;
        this.components = Map.copyOf(components);
    }

    public Component getName() {
        return name;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Block getBlock() {
        return block == null ? Blocks.AIR : block;
    }

    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    @Override
    public String toString() {
        return name.getString();
    }
}
