// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public static final Codec<DyeColor> CODEC = Codec.STRING.xmap(name -> {
        DyeColor color = byName(name, null);
        if (color == null) {
            // Throws here; the game's dye color codec returns a decode error instead.
            throw new IllegalArgumentException("Unknown dye color " + name);
        }
        return color;
    }, DyeColor::getName);

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.getName().equals(name)) {
                return color;
            }
        }
        return fallback;
    }
}
