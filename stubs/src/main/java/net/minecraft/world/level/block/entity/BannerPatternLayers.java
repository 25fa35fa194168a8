// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

/** Pattern layers written as [{"pattern": "minecraft:stripe_top", "color": "blue"}]. */
public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());
    public static final Codec<BannerPatternLayers> CODEC = Codec.<Layer>of(
            layer -> Map.of("pattern", layer.pattern().toString(), "color", layer.color().getName()),
            json -> new Layer(Identifier.parse((String) ((Map<?, ?>) json).get("pattern")),
                    DyeColor.CODEC.read(((Map<?, ?>) json).get("color"))))
            .listOf().xmap(BannerPatternLayers::new, BannerPatternLayers::layers);

    public BannerPatternLayers {
        layers = List.copyOf(layers);
    }

    /**
     * Holds a bare Identifier where Minecraft's layer holds a registry holder of the banner
     * pattern.
     */
    public record Layer(Identifier pattern, DyeColor color) {
    }
}
