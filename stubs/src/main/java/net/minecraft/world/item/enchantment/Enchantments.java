// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Enchantments {
    /**
     * Fields here hold values; the game's hold resource keys, its enchantments coming from data
     * packs.
     */
    public static final Enchantment SHARPNESS = register("sharpness", "Sharpness", 5);
    public static final Enchantment EFFICIENCY = register("efficiency", "Efficiency", 5);
    public static final Enchantment UNBREAKING = register("unbreaking", "Unbreaking", 3);
    public static final Enchantment MENDING = register("mending", "Mending", 1);
    public static final Enchantment PROTECTION = register("protection", "Protection", 4);

    private Enchantments() {
    }

    public static void bootstrap() {
    }

    private static Enchantment register(String path, String name, int maxLevel) {
        return BuiltInRegistries.ENCHANTMENT.register(Identifier.withDefaultNamespace(path),
                new Enchantment(Component.literal(name), maxLevel));
    }
}
