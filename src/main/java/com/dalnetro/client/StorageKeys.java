package com.dalnetro.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

/**
 * Keys that storage uses for the world and dimension being played.
 */
public final class StorageKeys {
    private StorageKeys() {
    }

    /**
     * "server:" plus the address in multiplayer, "world:" plus the world's name in single player,
     * and "unknown" with neither.
     */
    public static String worldKey(Minecraft client) {
        ServerData server = client.getCurrentServer();
        if (server != null) {
            return "server:" + server.ip;
        }
        IntegratedServer singleplayer = client.getSingleplayerServer();
        if (singleplayer != null) {
            return "world:" + singleplayer.getWorldData().getLevelName();
        }
        return "unknown";
    }

    public static String dimensionKey(Minecraft client) {
        return client.level.dimension().identifier().toString();
    }
}
