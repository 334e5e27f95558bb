// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public interface CommonLevelAccessor extends BlockAndLightGetter, CollisionGetter {
    /**
     * Breaks nothing and returns false here; the game removes the block and reports success.
     */
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int updateLimit) {
        return false;
    }

    default boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null, 512);
    }

    default boolean removeBlock(BlockPos pos, boolean moving) {
        return false;
    }

    /**
     * Changes nothing and returns false here, so getBlockState is unaffected, unlike the game.
     */
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit) {
        return false;
    }

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    default boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> test) {
        return test.test(getBlockState(pos));
    }

    default boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> test) {
        return test.test(getFluidState(pos));
    }

    default DimensionType dimensionType() {
        return null;
    }

    default FeatureFlagSet enabledFeatures() {
        return null;
    }

    default EnvironmentAttributeReader environmentAttributes() {
        return null;
    }

    default RegistryAccess registryAccess() {
        return null;
    }

    default BiomeManager getBiomeManager() {
        return null;
    }

    default Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return null;
    }

    default ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return null;
    }

    /**
     * No chunk ever counts as present here, unlike the game, which reports loaded chunks.
     */
    default boolean hasChunk(int x, int z) {
        return false;
    }

    default int getHeight(Heightmap.Types type, int x, int z) {
        return 0;
    }

    default int getSeaLevel() {
        return 0;
    }

    default int getSkyDarken() {
        return 0;
    }

    default boolean isClientSide() {
        return false;
    }

    /**
     * Always empty here; the game searches the entities inside the box.
     */
    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        return List.of();
    }

    default <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> test) {
        return List.of();
    }

    default List<? extends Player> players() {
        return List.of();
    }
}
