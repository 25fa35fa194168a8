// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import java.util.Map;

/** Only the player name here. */
public record ResolvableProfile(String name) {
    public static final Codec<ResolvableProfile> CODEC = Codec.of(
            profile -> Map.of("name", profile.name()),
            json -> new ResolvableProfile((String) ((Map<?, ?>) json).get("name")));
}
