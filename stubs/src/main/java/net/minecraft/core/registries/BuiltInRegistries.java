// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** ENCHANTMENT lives here only in the stand-in (the game keeps enchantments in a data-driven registry). */
public final class BuiltInRegistries {
    private static final Identifier AIR = Identifier.withDefaultNamespace("air");

    public static final Registry<Registry<?>> REGISTRY = new Registry<>("root", null, null);
    /**
     * Each registry here fills itself on its first lookup through its bootstrap, while the game
     * fills the built-in registries at startup and then freezes them.
     */
    public static final Registry<Block> BLOCK = add(new Registry<>("block", AIR, Blocks::bootstrap));
    public static final Registry<Item> ITEM = add(new Registry<>("item", AIR, Items::bootstrap));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB =
            add(new Registry<>("creative_mode_tab", null, CreativeModeTabs::bootstrap));
    public static final Registry<Enchantment> ENCHANTMENT = add(new Registry<>("enchantment", null, Enchantments::bootstrap));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            add(new Registry<>("data_component_type", null, DataComponents::bootstrap));

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> add(Registry<T> registry) {
        return REGISTRY.register(registry.key().identifier(), registry);
    }
}
