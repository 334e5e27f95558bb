// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;

public interface ServerLevelAccessor extends LevelAccessor {
    /**
     * Null here; the game returns the server level itself.
     */
    default ServerLevel getLevel() {
        return null;
    }

    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return null;
    }
}
