/*
 * Copies the appearance-related components of an item stack (dye base color, non-empty banner
 * pattern layers and player profile) into a component patch and writes it as a compact JSON
 * string. apply later parses such a string and merges the patch into another stack. The overloads
 * without a provider take one from the running client: the loaded level's registries, else the
 * connection's, else the built-in registries. Encoding and decoding both go through
 * DataComponentPatch.CODEC with registry-aware JSON ops. Null, empty or unparseable input gives an
 * empty string or empty Optional instead of a thrown error.
 */
package com.dalnetro.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

final class BannerVisualComponents {
    private BannerVisualComponents() {
    }

    static String capture(ItemStack stack) {
        return capture(stack, serializationProvider());
    }

    static String capture(ItemStack stack, HolderLookup.Provider provider) {
        if (stack == null || stack.isEmpty() || provider == null) {
            return "";
        }

        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        // Set when any of the three components is copied, so a stack with none of them returns ""
        // instead of an encoded empty patch.
        boolean captured = false;

        DyeColor baseColor = stack.get(DataComponents.BASE_COLOR);
        if (baseColor != null) {
            builder.set(DataComponents.BASE_COLOR, baseColor);
            captured = true;
        }

        BannerPatternLayers patterns = stack.get(DataComponents.BANNER_PATTERNS);
        // An empty layer list is skipped, so a banner with only a base color encodes just
        // BASE_COLOR.
        if (patterns != null && !patterns.layers().isEmpty()) {
            builder.set(DataComponents.BANNER_PATTERNS, patterns);
            captured = true;
        }

        ResolvableProfile profile = stack.get(DataComponents.PROFILE);
        if (profile != null) {
            builder.set(DataComponents.PROFILE, profile);
            captured = true;
        }

        if (!captured) {
            return "";
        }
        return encode(builder.build(), provider);
    }

    static void apply(ItemStack stack, String visualComponentsJson) {
        apply(stack, visualComponentsJson, serializationProvider());
    }

    static void apply(ItemStack stack, String visualComponentsJson, HolderLookup.Provider provider) {
        if (stack == null || stack.isEmpty() || visualComponentsJson == null || visualComponentsJson.isBlank() || provider == null) {
            return;
        }
        // When decoding fails nothing is applied; otherwise the patch is merged into the stack's
        // own components.
        decode(visualComponentsJson, provider).ifPresent(stack::applyComponents);
    }

    static String encode(DataComponentPatch patch, HolderLookup.Provider provider) {
        if (patch == null || patch.isEmpty() || provider == null) {
            return "";
        }
        // The ops carry the provider's registry lookups, so registry-backed values inside the
        // components can be encoded.
        RegistryOps<JsonElement> ops = provider.createSerializationContext(JsonOps.INSTANCE);
        // result() discards the error detail, so any encoding error becomes "".
        return DataComponentPatch.CODEC.encodeStart(ops, patch)
                .result()
                .map(JsonElement::toString)
                .orElse("");
    }

    static Optional<DataComponentPatch> decode(String visualComponentsJson, HolderLookup.Provider provider) {
        if (visualComponentsJson == null || visualComponentsJson.isBlank() || provider == null) {
            return Optional.empty();
        }
        try {
            JsonElement json = JsonParser.parseString(visualComponentsJson);
            RegistryOps<JsonElement> ops = provider.createSerializationContext(JsonOps.INSTANCE);
            return DataComponentPatch.CODEC.parse(ops, json).result();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Prefers the loaded level, then the network connection, and falls back to the built-in
     * registries when neither exists or getInstance throws.
     */
    private static HolderLookup.Provider serializationProvider() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null) {
                return client.level.registryAccess();
            }
            if (client.getConnection() != null) {
                return client.getConnection().registryAccess();
            }
        } catch (RuntimeException ignored) {
        }
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }
}
