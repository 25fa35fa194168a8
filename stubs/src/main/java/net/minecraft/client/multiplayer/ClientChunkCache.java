// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;
    /**
     * Only chunk positions are kept, unlike Minecraft's cache, which holds chunk data received
     * from the server.
     */
    private final Set<ChunkPos> loaded = new LinkedHashSet<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return loaded.contains(new ChunkPos(chunkX, chunkZ));
    }

    public void load(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (loaded.add(pos)) {
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, new LevelChunk(level, pos));
        }
    }

    public void unload(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (loaded.remove(pos)) {
            ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, new LevelChunk(level, pos));
        }
    }
}
