// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
    }

    public long[] getRawData() {
        return new long[0];
    }

    public enum Types {
        MOTION_BLOCKING;

        public String getSerializationKey() {
            return name();
        }

        public Predicate<BlockState> isOpaque() {
            // Matches nothing here; the game's predicate tests motion-blocking states.
            return state -> false;
        }
    }
}
