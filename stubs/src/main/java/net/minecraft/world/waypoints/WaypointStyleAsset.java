// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.waypoints;

public final class WaypointStyleAsset {
    private WaypointStyleAsset() {
    }
}
