// Stand-in for Fabric Loader (net.fabricmc.api), written for DalneTro from the mod's own calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
