// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    /**
     * Keeps only the chunk position; the game also packs chunk and light data.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        x = chunk.getPos().x();
        z = chunk.getPos().z();
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
