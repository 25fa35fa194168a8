/*
 * Reports whether the client level has the chunk holding a block position loaded, by turning its x
 * and z into chunk coordinates.
 */
package com.dalnetro.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public final class ClientLoadedChunks {
    private ClientLoadedChunks() {
    }

    public static boolean hasChunkAt(ClientLevel level, BlockPos pos) {
        return level.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }
}
