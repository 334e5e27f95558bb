// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class BlockEntity {
    protected Level level;
    protected BlockPos worldPosition;
    private BlockState blockState;

    protected BlockEntity() {
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /**
     * Empty tag here; the game writes the id, position and data.
     */
    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        return new CompoundTag();
    }

    public void loadWithComponents(ValueInput input) {
    }

    public static BlockPos getPosFromTag(ChunkPos chunk, CompoundTag tag) {
        return null;
    }

    /**
     * Always null here; the game builds the block entity from the tag.
     */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess registries) {
        return null;
    }
}
