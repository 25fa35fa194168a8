/*
 * Builds the tooltip lines that list the mouse actions for result items, container cards and
 * whitelist entries. Lines for shift-modified actions turn yellow while shift is held, and all
 * other lines are drawn in light grey.
 */
package com.dalnetro.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

final class SearchResultInteractionTooltip {
    private static final TextColor INACTIVE_ACTION_COLOR = TextColor.fromRgb(0xC0C0C0);

    private SearchResultInteractionTooltip() {
    }

    static List<Component> itemActions(boolean shiftDown) {
        List<Component> actions = new ArrayList<>();
        actions.add(action("Left click: add item", false));
        actions.add(action("Right click: exclude item", false));
        actions.add(action("Alt + click/right click: whitelist include/exclude", false));
        actions.add(action("Shift + left click: add category", shiftDown));
        actions.add(action("Shift + right click: exclude category", shiftDown));
        actions.add(action("Shift + Alt + click/right click: whitelist category", shiftDown));
        return actions;
    }

    /**
     * The excluded flag only switches the shift-click line between offering to include or exclude
     * the container.
     */
    static List<Component> cardActions(boolean shiftDown, boolean excluded) {
        List<Component> actions = new ArrayList<>();
        actions.add(action("Left click: select waypoint", false));
        actions.add(action(excluded ? "Shift + left click: include container" : "Shift + left click: exclude container", shiftDown));
        return actions;
    }

    static List<Component> whitelistItemActions() {
        return List.of(action("Right click: remove from whitelist", false));
    }

    /**
     * The highlighted style uses a named chat colour, while the inactive colour is applied through
     * a style function with a fixed grey.
     */
    private static Component action(String text, boolean highlighted) {
        MutableComponent component = Component.literal(text);
        return highlighted
                ? component.withStyle(ChatFormatting.YELLOW)
                : component.withStyle(style -> style.withColor(INACTIVE_ACTION_COLOR));
    }
}
