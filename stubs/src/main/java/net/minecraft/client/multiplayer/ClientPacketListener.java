// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    public ClientWaypointManager getWaypointManager() {
        return waypointManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /**
     * Always empty here, while the game returns the features the server enabled.
     */
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }
}
