// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/** Every block gets an item of the same id; then the plain items. */
public final class Items {
    public static final Item AIR;
    public static final Item ENCHANTED_BOOK;

    static {
        for (Block block : BuiltInRegistries.BLOCK) {
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            int stackSize = block instanceof ShulkerBoxBlock ? 1 : path.endsWith("_banner") ? 16 : 64;
            register(path, new Item(englishName(path), stackSize, block, Map.of()));
        }
        AIR = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("air"));
        tool("diamond_pickaxe", 1561);
        tool("iron_shovel", 250);
        tool("diamond_sword", 1561);
        tool("bow", 384);
        plain("arrow", 64);
        plain("apple", 64);
        plain("bread", 64);
        plain("diamond", 64);
        plain("iron_ingot", 64);
        plain("gold_ingot", 64);
        plain("stick", 64);
        // The game's enchanted book also carries an empty stored enchantments component by
        // default.
        ENCHANTED_BOOK = register("enchanted_book",
                new Item("Enchanted Book", 1, null, Map.of(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    }

    private Items() {
    }

    public static void bootstrap() {
    }

    private static void plain(String path, int stackSize) {
        register(path, new Item(englishName(path), stackSize, null, Map.of()));
    }

    private static void tool(String path, int maxDamage) {
        register(path, new Item(englishName(path), 1, null, Map.of(DataComponents.MAX_DAMAGE, maxDamage, DataComponents.DAMAGE, 0)));
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), item);
    }

    private static String englishName(String path) {
        // Derives English text from the id, e.g. oak_planks gives Oak Planks; the game's names are
        // translated per language.
        return Arrays.stream(path.split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }
}
