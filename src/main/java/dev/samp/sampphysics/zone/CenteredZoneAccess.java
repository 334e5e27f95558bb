/*
 * Translates zone-relative coordinates into the pod's level and forwards calls there, so code
 * written against a level accessor can work in a zone with the zone's middle at the origin. Block
 * positions, boxes, Vec3 points, particle positions and heightmap columns are offset by the middle
 * block. Chunk coordinates are offset by the middle chunk, and noise-biome coordinates by the
 * middle block in 4-block quart units. Every other call goes to the level unchanged, so tick
 * schedulers, the light engine and the player list still work in level coordinates. Apart from
 * getHeight, results come back as the level gives them and are not shifted back into zone space.
 */
package dev.samp.sampphysics.zone;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jetbrains.annotations.Nullable;

/// A level accessor whose coordinates are relative to the middle of a zone.
///
/// Block positions, boxes and points are offset by the zone's middle block, and chunk coordinates by its
/// middle chunk, before being forwarded to the owning pod's level.
///
/// It also forwards other method calls through.
public class CenteredZoneAccess implements CommonLevelAccessor, ServerLevelAccessor {
    /**
     * The pod's level, which receives every forwarded call. getCurrentDifficultyAt and getLevel
     * cast it to ServerLevel, so those two only work when the pod lives on a server level.
     */
    private final Level level;
    /**
     * Block offset added to every block position, box, point and heightmap column; it is read from
     * the zone once in the constructor.
     */
    private final BlockPos basePoint;
    /**
     * Chunk offset for getChunk and hasChunk, taken from the zone's middle chunk rather than
     * derived from basePoint.
     */
    private final int columnX, columnZ;

    /**
     * The level and all offsets are copied out of the zone here, and every later call uses these
     * copies.
     */
    public CenteredZoneAccess(Zone zone) {
        level = zone.owningPod().getLevel();
        basePoint = zone.middleBlock();
        ChunkPos pos = zone.middleChunk();
        columnX = pos.x();
        columnZ = pos.z();
    }

    // CommonLevelAccessor

    @Override
    public void addParticle(ParticleOptions particleOptions, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // Only the position is shifted; the speeds pass through unchanged. With basePoint (100,
        // 64, -200), a particle at (0.5, 1, 0.5) appears at (100.5, 65, -199.5).
        level.addParticle(particleOptions, x + basePoint.getX(), y + basePoint.getY(), z + basePoint.getZ(), xSpeed, ySpeed, zSpeed);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breakingEntity, int updateLimit) {
        return level.destroyBlock(inZoneSpace(pos), dropBlock, breakingEntity, updateLimit);
    }

    @Override
    public DimensionType dimensionType() {
        return level.dimensionType();
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return level.enabledFeatures();
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        return level.environmentAttributes();
    }

    @Override
    public void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context) {
        // Vec3.add returns a new vector, so the caller's position object is left as it was.
        level.gameEvent(gameEvent, position.add(basePoint.getX(), basePoint.getY(), basePoint.getZ()), context);
    }

    @Override
    public BiomeManager getBiomeManager() {
        return level.getBiomeManager();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(inZoneSpace(pos));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(inZoneSpace(pos));
    }

    /**
     * Returned as is, so any tick scheduled through it uses level positions, not zone-relative
     * ones; the same holds for getFluidTicks.
     */
    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return level.getBlockTicks();
    }

    /**
     * Chunk coordinates are shifted by the middle chunk, not by basePoint: with middle chunk (40,
     * -12), local chunk (-1, 2) reads level chunk (39, -10).
     */
    @Override
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus chunkStatus, boolean forced) {
        return level.getChunk(x + columnX, z + columnZ, chunkStatus, forced);
    }

    @Override
    public ChunkSource getChunkSource() {
        return level.getChunkSource();
    }

    /**
     * Precondition: the level must be a ServerLevel, or this cast throws ClassCastException.
     */
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return ((ServerLevel)level).getCurrentDifficultyAt(inZoneSpace(pos));
    }

    /**
     * Only the query box is moved; the entities come back with their level positions, not
     * zone-relative ones.
     */
    @Override
    public List<Entity> getEntities(@Nullable Entity entity, AABB boundingBox, Predicate<? super Entity> predicate) {
        return level.getEntities(entity, inZoneSpace(boundingBox), predicate);
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB boundingBox, Predicate<? super T> predicate) {
        return level.getEntities(type, inZoneSpace(boundingBox), predicate);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(inZoneSpace(pos));
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return level.getFluidTicks();
    }

    /**
     * With basePoint (100, 64, -200), querying column (3, -2) reads level column (103, -202), and
     * a level height of 80 is returned as 16.
     */
    @Override
    public int getHeight(Heightmap.Types heightmapType, int x, int z) {
        // x and z are shifted. The returned height is made relative to basePoint's Y.
        return level.getHeight(heightmapType, x + basePoint.getX(), z + basePoint.getZ()) - basePoint.getY();
    }

    /**
     * Same ServerLevel requirement as getCurrentDifficultyAt.
     */
    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) level;
    }

    @Override
    public LevelData getLevelData() {
        return level.getLevelData();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public RandomSource getRandom() {
        return level.getRandom();
    }

    @Deprecated
    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return level.getServer();
    }

    @Override
    public int getSkyDarken() {
        return level.getSkyDarken();
    }


    /**
     * Noise biome coordinates are in quart units, so basePoint is converted with
     * QuartPos.fromBlock, a right shift by 2, before adding. A base X of 100 adds 25, and a base X
     * of 102 also adds 25, because the remainder is dropped.
     */
    @Override
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return level.getUncachedNoiseBiome(x + QuartPos.fromBlock(basePoint.getX()),
                y + QuartPos.fromBlock(basePoint.getY()),
                z + QuartPos.fromBlock(basePoint.getZ()));
    }

    @Override
    public WorldBorder getWorldBorder() {
        return level.getWorldBorder();
    }

    /**
     * Uses the same chunk offset as getChunk, so both agree on which level chunk a local chunk
     * coordinate refers to.
     */
    @Override
    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x + columnX, z + columnZ);
    }

    @Override
    public boolean isClientSide() {
        return level.isClientSide();
    }

    @Override
    public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        return level.isFluidAtPosition(inZoneSpace(pos), predicate);
    }

    @Override
    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
        return level.isStateAtPosition(inZoneSpace(pos), predicate);
    }

    @Override
    public void levelEvent(@Nullable Entity entity, int type, BlockPos pos, int data) {
        level.levelEvent(entity, type, inZoneSpace(pos), data);
    }

    @Override
    public long nextSubTickCount() {
        return level.nextSubTickCount();
    }

    @Override
    public void playSound(@Nullable Entity entity, BlockPos pos, SoundEvent soundEvent, SoundSource soundSource, float volume, float pitch) {
        level.playSound(entity, inZoneSpace(pos), soundEvent, soundSource, volume, pitch);
    }

    @Override
    public List<? extends Player> players() {
        return level.players();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return level.removeBlock(inZoneSpace(pos), isMoving);
    }


    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int updateFlags, int updateLimit) {
        return level.setBlock(inZoneSpace(pos), state, updateFlags, updateLimit);
    }

    // Turn positions relative to the middle of the zone into level positions

    private BlockPos inZoneSpace(BlockPos pos) {
        // Adds basePoint on each axis: local (1, 0, -1) with basePoint (100, 64, -200) becomes
        // (101, 64, -201), and the local origin is the zone's middle block.
        return pos.offset(basePoint);
    }

    /**
     * Shifts the box by the same block offset that inZoneSpace(BlockPos) uses, so box queries and
     * position queries line up.
     */
    private AABB inZoneSpace(AABB box) {
        return box.move(basePoint.getX(), basePoint.getY(), basePoint.getZ());
    }

}
