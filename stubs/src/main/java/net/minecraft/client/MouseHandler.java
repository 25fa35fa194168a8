// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

// The cursor position, kept in GUI coordinates (the stand-in window has scale 1).
public class MouseHandler {
    private double x;
    private double y;

    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    public double getScaledXPos(Window window) {
        return x;
    }

    public double getScaledYPos(Window window) {
        return y;
    }
}
