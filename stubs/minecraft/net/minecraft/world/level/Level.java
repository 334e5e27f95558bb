// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld"));

    protected ResourceKey<Level> dimension;
    protected boolean isClientSide;

    protected Level() {
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public TickRateManager tickRateManager() {
        return null;
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Fixed at 0 here; the game counts elapsed ticks.
     */
    public long getGameTime() {
        return 0L;
    }

    public LevelChunk getChunk(int x, int z) {
        return null;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return false;
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return false;
    }

    /**
     * Nothing ever counts as loaded here, unlike the game.
     */
    public boolean isLoaded(BlockPos pos) {
        return false;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return null;
    }

    /**
     * Flag 3 equals Block.UPDATE_ALL; the inherited setBlock changes nothing and returns false, so
     * this does too, unlike the game.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
    }

    public void setBlocksDirty(BlockPos pos, BlockState before, BlockState after) {
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block, Object orientation) {
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void removeBlockEntity(BlockPos pos) {
    }

    public Entity getEntity(int id) {
        return null;
    }

    /**
     * Always empty here, unlike the game's entity search.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return List.of();
    }
}
