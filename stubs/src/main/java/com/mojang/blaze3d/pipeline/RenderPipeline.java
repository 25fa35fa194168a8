// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
