// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {
}
