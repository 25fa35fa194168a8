// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
