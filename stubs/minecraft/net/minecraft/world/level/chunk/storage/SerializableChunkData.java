// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk.storage;

public class SerializableChunkData {
    public static class ChunkReadException extends RuntimeException {
        public ChunkReadException(String message) {
            super(message);
        }
    }
}
