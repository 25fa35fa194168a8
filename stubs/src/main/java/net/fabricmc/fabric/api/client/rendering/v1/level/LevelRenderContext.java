// Stand-in for Fabric API (net.fabricmc.fabric.api), written for DalneTro from the mod's own calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

public interface LevelRenderContext {
    GameRenderer gameRenderer();

    PoseStack poseStack();

    SubmitNodeCollector submitNodeCollector();
}
