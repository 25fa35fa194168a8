/*
 * Draws colored backgrounds behind container slots from a global search query and an optional
 * whitelist query. updateActiveQuery normalizes and parses the query once and stores both forms in
 * static state that render calls read through synchronized accessors. For each non-empty slot,
 * renderSlotHighlight tests the item against the search and the whitelist, picks fill and outline
 * colors from the pure color functions, and draws nothing when the fill is the default. A search
 * match takes precedence over whitelist state; highlightWhitelisted chooses whether the
 * whitelisted or the non-whitelisted items receive the whitelist color.
 */
package com.dalnetro.client;

import com.dalnetro.storage.SearchQueries;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ContainerItemHighlighter {
    /**
     * A 16-pixel item area plus a one-pixel border on each side, matching the x - 1 and y - 1
     * offset below.
     */
    private static final int SLOT_SIZE = 18;
    static final int DEFAULT_FILL_COLOR = 0xFF0F1218;
    static final int FADED_FILL_COLOR = 0xFF2A2D34;
    static final int MATCH_FILL_COLOR = 0xFF1F6F37;
    static final int MATCH_OUTLINE_COLOR = 0xFF56E07A;
    static final int BLOCKED_FILL_COLOR = 0xFF6F4A1F;
    static final int BLOCKED_OUTLINE_COLOR = 0xFFFFB84D;
    static final int DEFAULT_OUTLINE_COLOR = 0xFF0A0C10;
    private static String activeNormalizedQuery = "";
    /**
     * Initialized so currentQuery never returns null before the first update.
     */
    private static SearchQueries.ParsedQuery activeQuery = SearchQueries.parse("");

    private ContainerItemHighlighter() {
    }

    public static synchronized void updateActiveQuery(String query) {
        activeNormalizedQuery = SearchQueries.normalize(query);
        // Parsed from the normalized text inside the same synchronized method, so readers see the
        // string and parsed query change together.
        activeQuery = SearchQueries.parse(activeNormalizedQuery);
    }

    public static synchronized String activeNormalizedQuery() {
        return activeNormalizedQuery;
    }

    public static void renderSlotHighlight(GuiGraphicsExtractor graphics, Slot slot) {
        renderSlotHighlight(graphics, slot, true);
    }

    public static void renderSlotHighlight(GuiGraphicsExtractor graphics, Slot slot, boolean includeWhitelist) {
        renderSlotHighlight(graphics, slot, includeWhitelist
                ? DalneTroClient.activeContainerWhitelistQuery()
                : "", false);
    }

    public static void renderSlotHighlight(GuiGraphicsExtractor graphics, Slot slot, String whitelistQuery) {
        renderSlotHighlight(graphics, slot, whitelistQuery, false);
    }

    public static void renderSlotHighlight(
            GuiGraphicsExtractor graphics,
            Slot slot,
            String whitelistQuery,
            boolean highlightWhitelisted) {
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return;
        }

        boolean matching = matchesActiveQuery(slot);
        // A browse-style whitelist query counts as no whitelist.
        boolean hasWhitelist = !SearchQueries.isBrowseQuery(whitelistQuery);
        boolean whitelisted = hasWhitelist
                && ItemStackSnapshot.rememberedItem(stack, slot.getContainerSlot()).matches(whitelistQuery);
        int fillColor = slotBackgroundColor(matching, false, hasWhitelist, whitelisted, highlightWhitelisted);
        // A default fill means nothing to draw, so the outline is skipped as well.
        if (fillColor == DEFAULT_FILL_COLOR) {
            return;
        }

        int x = slot.x - 1;
        int y = slot.y - 1;
        graphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, fillColor);
        graphics.outline(x, y, SLOT_SIZE, SLOT_SIZE, slotOutlineColor(matching, hasWhitelist, whitelisted, highlightWhitelisted));
    }

    public static boolean matchesActiveQuery(Slot slot) {
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return false;
        }
        SearchQueries.ParsedQuery query = currentQuery();
        // A browse query highlights no slot.
        if (query.isBrowse()) {
            return false;
        }
        return ItemStackSnapshot.rememberedItem(stack, slot.getContainerSlot()).matches(query);
    }

    static int slotBackgroundColor(boolean matching, boolean faded, boolean hasWhitelist, boolean whitelisted) {
        return slotBackgroundColor(matching, faded, hasWhitelist, whitelisted, false);
    }

    static int slotBackgroundColor(
            boolean matching,
            boolean faded,
            boolean hasWhitelist,
            boolean whitelisted,
            boolean highlightWhitelisted) {
        if (matching) {
            return MATCH_FILL_COLOR;
        }
        if (hasWhitelist) {
            // With highlightWhitelisted false the non-whitelisted items get the blocked color;
            // with it true the whitelisted ones do. Example: whitelisted=false,
            // highlightWhitelisted=false gives BLOCKED_FILL_COLOR.
            return whitelisted == highlightWhitelisted ? BLOCKED_FILL_COLOR : DEFAULT_FILL_COLOR;
        }
        // faded matters only with no match and no whitelist; the render path always passes false.
        return faded ? FADED_FILL_COLOR : DEFAULT_FILL_COLOR;
    }

    static int slotOutlineColor(boolean matching, boolean hasWhitelist, boolean whitelisted) {
        return slotOutlineColor(matching, hasWhitelist, whitelisted, false);
    }

    static int slotOutlineColor(boolean matching, boolean hasWhitelist, boolean whitelisted, boolean highlightWhitelisted) {
        if (matching) {
            return MATCH_OUTLINE_COLOR;
        }
        if (hasWhitelist) {
            // Mirrors the fill rules so the outline color agrees with the fill.
            return whitelisted == highlightWhitelisted ? BLOCKED_OUTLINE_COLOR : DEFAULT_OUTLINE_COLOR;
        }
        return DEFAULT_OUTLINE_COLOR;
    }

    private static synchronized SearchQueries.ParsedQuery currentQuery() {
        return activeQuery;
    }
}
