// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
