// Stand-in for Fabric API (net.fabricmc.fabric.api), written for DalneTro from the mod's own calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Every KeyMapping is already listed in KeyMapping.ALL, where the stand-in client presses it.
        return mapping;
    }
}
