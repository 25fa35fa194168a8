// Stand-in for Minecraft (com.mojang.blaze3d), written for DalneTro from the mod's own calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** Only translation is kept: the mod never rotates or scales the level pose. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(0, 0, 0));
    }

    public void pushPose() {
        poses.push(last().copy());
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(double x, double y, double z) {
        Pose pose = last();
        pose.x += x;
        pose.y += y;
        pose.z += z;
    }

    public Pose last() {
        return poses.peek();
    }

    public static final class Pose {
        public double x;
        public double y;
        public double z;

        Pose(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Pose copy() {
            return new Pose(x, y, z);
        }
    }
}
