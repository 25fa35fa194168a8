// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;

/** The tabs in the game's order, their contents built at start-up (the search tab lists every item). */
public final class CreativeModeTabs {
    private static final List<CreativeModeTab> TABS = new ArrayList<>();

    static {
        category("building_blocks", "Building Blocks", "stone", "dirt", "oak_planks");
        category("colored_blocks", "Colored Blocks", "white_wool", "white_banner", "shulker_box", "white_shulker_box",
                "red_shulker_box", "blue_shulker_box");
        category("natural_blocks", "Natural Blocks", "dirt", "oak_sapling");
        category("functional_blocks", "Functional Blocks", "chest", "copper_chest", "exposed_copper_chest",
                "weathered_copper_chest", "oxidized_copper_chest", "barrel", "ender_chest", "shulker_box",
                "white_shulker_box", "red_shulker_box", "blue_shulker_box", "white_banner", "player_head");
        category("redstone_blocks", "Redstone Blocks", "dispenser", "dropper", "hopper", "chest", "trapped_chest", "barrel");
        tab("hotbar", "Saved Hotbars", CreativeModeTab.Type.HOTBAR, List::of);
        // Here the search tab lists every registered item except air; the game fills it from the
        // category tabs' search items, so an item in no tab is absent there.
        tab("search", "Search Items", CreativeModeTab.Type.SEARCH, () -> {
            List<ItemStack> all = new ArrayList<>();
            BuiltInRegistries.ITEM.forEach(item -> {
                if (item != Items.AIR) {
                    all.add(new ItemStack(item));
                }
            });
            return all;
        });
        category("tools_and_utilities", "Tools & Utilities", "diamond_pickaxe", "iron_shovel");
        category("combat", "Combat", "diamond_sword", "bow", "arrow");
        category("food_and_drinks", "Food & Drinks", "apple", "bread");
        category("ingredients", "Ingredients", "diamond", "iron_ingot", "gold_ingot", "stick", "enchanted_book");
        tab("inventory", "Survival Inventory", CreativeModeTab.Type.INVENTORY, List::of);
        // Contents are built once at class load; the game builds them later, when
        // tryRebuildTabContents runs with the world's feature flags.
        TABS.forEach(CreativeModeTab::buildContents);
    }

    private CreativeModeTabs() {
    }

    public static void bootstrap() {
    }

    public static List<CreativeModeTab> tabs() {
        return List.copyOf(TABS);
    }

    /** Contents never change here, so this reports no rebuild. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean operatorTab, HolderLookup.Provider registries) {
        return false;
    }

    private static void category(String id, String name, String... itemIds) {
        tab(id, name, CreativeModeTab.Type.CATEGORY, () -> Arrays.stream(itemIds)
                .map(itemId -> new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(itemId))))
                .toList());
    }

    private static void tab(String id, String name, CreativeModeTab.Type type, Supplier<List<ItemStack>> contents) {
        TABS.add(BuiltInRegistries.CREATIVE_MODE_TAB.register(Identifier.withDefaultNamespace(id),
                new CreativeModeTab(Component.literal(name), type, contents)));
    }
}
