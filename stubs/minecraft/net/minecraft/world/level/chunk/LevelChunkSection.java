// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        // The biome container is dropped here; the game's section keeps it.
        this.states = states;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.at(x, y, z);
    }

    BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.at(x, y, z);
        states.put(x, y, z, state);
        return old;
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> state != null && !state.isAir());
    }

    public boolean maybeHas(Predicate<BlockState> test) {
        for (Object state : states.values) {
            if (test.test((BlockState) state)) {
                return true;
            }
        }
        return false;
    }
}
