// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window() {
        this(640, 360);
    }

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    // A placeholder GLFW handle: GLFW is never initialised here, so glfwGetKey answers "released".
    public long handle() {
        return 1L;
    }
}
