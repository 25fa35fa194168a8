// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    private final Supplier<List<ItemStack>> contents;
    private List<ItemStack> displayItems = List.of();

    CreativeModeTab(Component displayName, Type type, Supplier<List<ItemStack>> contents) {
        this.displayName = displayName;
        this.type = type;
        this.contents = contents;
    }

    void buildContents() {
        displayItems = new ArrayList<>(contents.get());
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Type getType() {
        return type;
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public Collection<ItemStack> getSearchTabDisplayItems() {
        // Same list as getDisplayItems here; the game keeps a separate search list for each tab.
        return displayItems;
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }
}
