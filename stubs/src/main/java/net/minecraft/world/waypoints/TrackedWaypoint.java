// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.world.waypoints;

import java.util.UUID;

import net.minecraft.core.Vec3i;

/** A waypoint id with its icon and block position (null position for the bare id made by empty). */
public final class TrackedWaypoint {
    private final UUID uuid;
    private final Waypoint.Icon icon;
    private final Vec3i position;

    private TrackedWaypoint(UUID uuid, Waypoint.Icon icon, Vec3i position) {
        this.uuid = uuid;
        this.icon = icon;
        this.position = position;
    }

    public static TrackedWaypoint setPosition(UUID uuid, Waypoint.Icon icon, Vec3i position) {
        return new TrackedWaypoint(uuid, icon, position);
    }

    public static TrackedWaypoint empty(UUID uuid) {
        return new TrackedWaypoint(uuid, new Waypoint.Icon(), null);
    }

    public UUID uuid() {
        return uuid;
    }

    public Waypoint.Icon icon() {
        return icon;
    }

    public Vec3i position() {
        return position;
    }
}
