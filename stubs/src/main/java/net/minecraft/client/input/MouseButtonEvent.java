// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }

    public boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers() & 4) != 0;
    }
}
