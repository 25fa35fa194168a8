/*
 * Turns a live ItemStack into a RememberedItem by collecting its registry id, count, hover name,
 * lore and enchantment text, damage values and creative-tab search text. The creative-tab data
 * comes from one lazily built index held in a static field. Building it rebuilds tab contents when
 * a server connection exists, then walks the non-search tabs in order. For each item it records
 * the tab search terms, a primary category path and a first-seen display position. The index is
 * kept only once it holds data, so an empty or failed build is retried on the next lookup.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

final class ItemStackSnapshot {
    /**
     * Null until a build yields data; it is read and written only inside the synchronized
     * creativeCategoryIndex, so the class lock guards it.
     */
    private static CreativeCategoryIndex creativeCategoryIndex;

    private ItemStackSnapshot() {
    }

    /**
     * The item id is the registry key's full namespace:path string, and slotIndex is passed
     * through unchanged.
     */
    static RememberedItem rememberedItem(ItemStack stack, int slotIndex) {
        return new RememberedItem(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                stack.getCount(),
                displayName(stack),
                slotIndex,
                extraSearchText(stack),
                categorySearchText(stack),
                tooltipLines(stack),
                stack.hasFoil(),
                damageValue(stack),
                maxDamage(stack),
                BannerVisualComponents.capture(stack)
        );
    }

    static String displayName(ItemStack stack) {
        return displayName(stack.getHoverName());
    }

    static String displayName(Component hoverName) {
        return hoverName.getString();
    }

    /**
     * Items without durability report 0 here and 0 from maxDamage, so the two values are zero
     * together.
     */
    private static int damageValue(ItemStack stack) {
        return stack.isDamageableItem() ? stack.getDamageValue() : 0;
    }

    private static int maxDamage(ItemStack stack) {
        return stack.isDamageableItem() ? stack.getMaxDamage() : 0;
    }

    /**
     * Joins with single spaces each lore line, then, for ENCHANTMENTS and then
     * STORED_ENCHANTMENTS, each enchantment's registered name and its full name with level. With
     * no lore and no enchantments the result is the empty string.
     */
    private static String extraSearchText(ItemStack stack) {
        List<String> searchTerms = new ArrayList<>();

        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (Component line : lore.lines()) {
                searchTerms.add(line.getString());
            }
        }

        appendEnchantments(searchTerms, stack.get(DataComponents.ENCHANTMENTS));
        appendEnchantments(searchTerms, stack.get(DataComponents.STORED_ENCHANTMENTS));

        return String.join(" ", searchTerms);
    }

    /**
     * Items that appear in no non-search tab get the empty string; the first call may trigger the
     * index build.
     */
    static String categorySearchText(ItemStack stack) {
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return categorySearchTextsByItemId().getOrDefault(itemId, "");
    }

    static synchronized Map<String, String> categorySearchTextsByItemId() {
        return creativeCategoryIndex().categorySearchTextsByItemId();
    }

    /**
     * Null or blank ids return empty without building the index.
     */
    static Optional<String> primaryCreativeCategoryPath(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(creativeCategoryIndex().primaryCategoryPathByItemId().get(itemId));
    }

    static synchronized Map<String, Integer> creativeOrdersByItemId() {
        return creativeCategoryIndex().creativeOrderByItemId();
    }

    /**
     * Any RuntimeException during the build returns an empty index that is not cached, so the next
     * call tries again.
     */
    private static synchronized CreativeCategoryIndex creativeCategoryIndex() {
        if (creativeCategoryIndex != null) {
            return creativeCategoryIndex;
        }

        try {
            // Without a connection this step is skipped, and the tabs keep whatever contents they
            // already hold.
            rebuildCreativeTabs();

            Map<String, Set<String>> searchTermsByItemId = new LinkedHashMap<>();
            Map<String, Integer> creativeOrderByItemId = new LinkedHashMap<>();
            List<CreativeCategoryLookup.TabItems> categoryTabs = new ArrayList<>();
            int creativeOrder = 0;
            for (CreativeModeTab tab : CreativeModeTabs.tabs()) {
                boolean searchTab = tab.getType() == CreativeModeTab.Type.SEARCH;
                if (searchTab) {
                    continue;
                }

                Identifier tabId = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
                Set<String> tabSearchTerms = creativeTabSearchTerms(tab);
                List<String> tabItemIds = new ArrayList<>();
                for (ItemStack displayStack : displayItemsForCategory(tab)) {
                    // The counter advances for every displayed stack, even when putIfAbsent keeps
                    // an earlier value, so positions can skip. If tab A shows stone and dirt, they
                    // get 0 and 1. If tab B then shows dirt and sand, dirt stays at 1, position 2
                    // is spent, and sand gets 3.
                    String itemId = BuiltInRegistries.ITEM.getKey(displayStack.getItem()).toString();
                    // Display order follows the creative tab contents rather than registry order.
                    creativeOrderByItemId.putIfAbsent(itemId, creativeOrder++);
                    tabItemIds.add(itemId);
                    // The terms of every tab an item appears in merge into one insertion-ordered
                    // set, so repeated terms collapse.
                    searchTermsByItemId
                            .computeIfAbsent(itemId, ignored -> new LinkedHashSet<>())
                            .addAll(tabSearchTerms);
                }
                categoryTabs.add(new CreativeCategoryLookup.TabItems(tabId == null ? "" : tabId.getPath(), searchTab, tabItemIds));
            }

            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, Set<String>> entry : searchTermsByItemId.entrySet()) {
                result.put(entry.getKey(), String.join(" ", entry.getValue()));
            }
            // Map.copyOf has unspecified iteration order, so the tab ordering survives only in the
            // integer values of creativeOrderByItemId.
            CreativeCategoryIndex index = new CreativeCategoryIndex(
                    Map.copyOf(result),
                    CreativeCategoryLookup.primaryCategoryPathsByItemId(categoryTabs),
                    Map.copyOf(creativeOrderByItemId)
            );
            // An empty index is returned for this call only and is not stored.
            if (!index.isEmpty()) {
                creativeCategoryIndex = index;
            }
            return index;
        } catch (RuntimeException exception) {
            return new CreativeCategoryIndex(Map.of(), Map.of(), Map.of());
        }
    }

    /**
     * Falls back to the search-tab list when the tab's regular display items are empty.
     */
    private static Iterable<ItemStack> displayItemsForCategory(CreativeModeTab tab) {
        if (!tab.getDisplayItems().isEmpty()) {
            return tab.getDisplayItems();
        }

        return tab.getSearchTabDisplayItems();
    }

    private static void rebuildCreativeTabs() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            return;
        }

        CreativeModeTabs.tryRebuildTabContents(
                connection.enabledFeatures(),
                client.options.operatorItemsTab().get(),
                connection.registryAccess()
        );
    }

    /**
     * Collects the tab's full id, its path, the path split into words and its display name. The
     * set drops repeats, so a path without separators adds one entry for both path and words. A
     * tab absent from the registry contributes only its display name.
     */
    private static Set<String> creativeTabSearchTerms(CreativeModeTab tab) {
        Set<String> searchTerms = new LinkedHashSet<>();

        Identifier id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
        if (id != null) {
            searchTerms.add(id.toString());
            searchTerms.add(id.getPath());
            searchTerms.add(wordsFromIdentifierPath(id.getPath()));
        }

        searchTerms.add(tab.getDisplayName().getString());

        return searchTerms;
    }

    /**
     * Example: building_blocks becomes building blocks.
     */
    private static String wordsFromIdentifierPath(String path) {
        return path.replace('_', ' ').replace('-', ' ').replace('/', ' ');
    }

    /**
     * Unlike extraSearchText, this puts enchantment full names before lore and leaves out
     * registered enchantment ids.
     */
    private static List<String> tooltipLines(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        appendEnchantmentDisplayNames(lines, stack.get(DataComponents.ENCHANTMENTS));
        appendEnchantmentDisplayNames(lines, stack.get(DataComponents.STORED_ENCHANTMENTS));

        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (Component line : lore.lines()) {
                lines.add(line.getString());
            }
        }

        return lines;
    }

    /**
     * Adds two terms per enchantment, the registered id and the full name with level, so a search
     * can hit either one. A null or empty component adds nothing.
     */
    private static void appendEnchantments(List<String> searchTerms, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }

        for (Holder<Enchantment> enchantment : enchantments.keySet()) {
            int level = enchantments.getLevel(enchantment);
            searchTerms.add(enchantment.getRegisteredName());
            searchTerms.add(Enchantment.getFullname(enchantment, level).getString());
        }
    }

    private static void appendEnchantmentDisplayNames(List<String> lines, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }

        for (Holder<Enchantment> enchantment : enchantments.keySet()) {
            lines.add(Enchantment.getFullname(enchantment, enchantments.getLevel(enchantment)).getString());
        }
    }

    /**
     * The compact constructor copies each map again, so every instance holds unmodifiable maps
     * whatever the caller passes.
     */
    private record CreativeCategoryIndex(
            Map<String, String> categorySearchTextsByItemId,
            Map<String, String> primaryCategoryPathByItemId,
            Map<String, Integer> creativeOrderByItemId
    ) {
        private CreativeCategoryIndex {
            categorySearchTextsByItemId = Map.copyOf(categorySearchTextsByItemId);
            primaryCategoryPathByItemId = Map.copyOf(primaryCategoryPathByItemId);
            creativeOrderByItemId = Map.copyOf(creativeOrderByItemId);
        }

        /**
         * True only when all three maps are empty; this decides whether the index gets cached.
         */
        boolean isEmpty() {
            return categorySearchTextsByItemId.isEmpty()
                    && primaryCategoryPathByItemId.isEmpty()
                    && creativeOrderByItemId.isEmpty();
        }
    }
}
