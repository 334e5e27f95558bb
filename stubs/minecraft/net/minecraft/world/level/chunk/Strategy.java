// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

// The id maps are taken as given and not used. The block state ids are any value until
// Block.BLOCK_STATE_REGISTRY is an IdMap<BlockState>.
public class Strategy<T> {
    public static Strategy<BlockState> createForBlockStates(Object ids) {
        return new Strategy<>();
    }

    public static Strategy<Holder<Biome>> createForBiomes(IdMap<Holder<Biome>> ids) {
        return new Strategy<>();
    }
}
