// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.waypoints;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.waypoints.TrackedWaypoint;

/** Keeps the tracked waypoints by id; the locator bar itself is not drawn. */
public class ClientWaypointManager {
    private final Map<UUID, TrackedWaypoint> waypoints = new LinkedHashMap<>();

    public void trackWaypoint(TrackedWaypoint waypoint) {
        waypoints.put(waypoint.uuid(), waypoint);
    }

    public void updateWaypoint(TrackedWaypoint waypoint) {
        waypoints.replace(waypoint.uuid(), waypoint);
    }

    public void untrackWaypoint(TrackedWaypoint waypoint) {
        waypoints.remove(waypoint.uuid());
    }

    public Collection<TrackedWaypoint> waypoints() {
        return waypoints.values();
    }
}
