// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.gui;

// The in-game HUD. The mod only names the class (it looks for screen accessors on it, which it must not have).
public class Gui {
}
