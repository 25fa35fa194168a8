// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

/** Renders the level by firing COLLECT_SUBMITS and recording the line geometry submitted. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private List<String> lastBoxes = List.of();

    public Camera mainCamera() {
        return mainCamera;
    }

    public List<String> lastBoxes() {
        return lastBoxes;
    }

    public void renderLevel(Vec3 cameraPosition) {
        mainCamera.setPosition(cameraPosition);
        List<String> boxes = new ArrayList<>();
        PoseStack poseStack = new PoseStack();
        // The game queues submitted geometry and draws it later; here each renderer runs at once
        // against a copy of the current pose, so every submit yields one description string.
        SubmitNodeCollector collector = (stack, type, renderer) -> {
            Recorder recorder = new Recorder();
            renderer.render(stack.last().copy(), recorder);
            boxes.add(recorder.describe(cameraPosition));
        };
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            public GameRenderer gameRenderer() {
                return GameRenderer.this;
            }

            public PoseStack poseStack() {
                return poseStack;
            }

            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }
        });
        lastBoxes = List.copyOf(boxes);
    }

    /** Keeps each vertex in pose space plus its colour. */
    private static final class Recorder implements VertexConsumer {
        private final List<double[]> vertices = new ArrayList<>();
        private final Set<String> colors = new LinkedHashSet<>();

        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices.add(new double[] {pose.x + x, pose.y + y, pose.z + z});
            return this;
        }

        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            colors.add(String.format("#%02X%02X%02X", red, green, blue));
            return this;
        }

        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        /** World bounds of all lines, rounded to whole blocks (the glow inflates by under 0.1), then the colours used. */
        String describe(Vec3 camera) {
            double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] v : vertices) {
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], v[i]);
                    max[i] = Math.max(max[i], v[i]);
                }
            }
            double[] cam = {camera.x, camera.y, camera.z};
            StringBuilder out = new StringBuilder("box ");
            for (int i = 0; i < 3; i++) {
                out.append(i > 0 ? "," : "").append(Math.round(min[i] + cam[i]));
            }
            out.append("..");
            for (int i = 0; i < 3; i++) {
                out.append(i > 0 ? "," : "").append(Math.round(max[i] + cam[i]));
            }
            out.append(" lines ").append(vertices.size() / 2);
            colors.forEach(color -> out.append(' ').append(color));
            return out.toString();
        }
    }
}
