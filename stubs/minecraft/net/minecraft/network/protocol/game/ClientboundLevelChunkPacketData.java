// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
    public interface BlockEntityTagOutput {
    }
}
