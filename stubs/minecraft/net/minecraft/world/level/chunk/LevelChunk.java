// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;

import org.jetbrains.annotations.Nullable;

// Keeps what it is built with (level, position, sections, ticks) and answers from it.
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final LevelChunkTicks<Block> blockTicks;
    private final LevelChunkTicks<Fluid> fluidTicks;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean lightCorrect;
    @Nullable private Supplier<FullChunkStatus> fullStatus;

    protected LevelChunk() {
        this(null, null, null, null, null, 0L, new LevelChunkSection[0], null, null);
    }

    public LevelChunk(Level level, ChunkPos pos) {
        // Leaves every section null; the game's chunk fills missing sections with empty ones.
        this(level, pos, UpgradeData.EMPTY, null, null, 0L, new LevelChunkSection[level.getSectionsCount()], null, null);
    }

    /**
     * Upgrade data, inhabited time, post-load processor and blending data are ignored, unlike in
     * the game.
     */
    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgrade, LevelChunkTicks<Block> blockTicks,
            LevelChunkTicks<Fluid> fluidTicks, long inhabitedTime, LevelChunkSection[] sections,
            @Nullable PostLoadProcessor postLoad, @Nullable Object blendingData) {
        this.level = level;
        this.pos = pos;
        this.sections = sections;
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
    }

    public interface PostLoadProcessor {
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getMinSectionY() {
        return level == null ? 0 : level.getMinSectionY();
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - getMinSectionY();
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + getMinSectionY();
    }

    public boolean isEmpty() {
        return false;
    }

    public BlockState getBlockState(BlockPos at) {
        // Throws when y lies outside the sections or its section is null, where the game gives
        // air.
        return getSection(getSectionIndex(at.getY())).getBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15);
    }

    // Answers the state that was replaced, or null when nothing changed.
    public @Nullable BlockState setBlockState(BlockPos at, BlockState state) {
        BlockState old = getSection(getSectionIndex(at.getY())).setBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15, state);
        return old == state ? null : old;
    }

    public FluidState getFluidState(BlockPos at) {
        // Always null, where the game returns the fluid at that position.
        return null;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    public void setBlockEntity(BlockEntity entity) {
        blockEntities.put(entity.getBlockPos(), entity);
    }

    public @Nullable CompoundTag getBlockEntityNbtForSaving(BlockPos at, RegistryAccess registries) {
        // Always null; the game writes the block entity's data.
        return null;
    }

    public void setBlockEntityNbt(CompoundTag tag) {
    }

    public void registerAllBlockEntitiesAfterLevelLoad() {
    }

    public void registerTickContainerInLevel(ServerLevel level) {
    }

    public LevelChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        // Always empty here, unlike the game's chunk, which lists its heightmaps.
        return List.of();
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
    }

    public boolean isLightCorrect() {
        return lightCorrect;
    }

    public void setLightCorrect(boolean lightCorrect) {
        this.lightCorrect = lightCorrect;
    }

    public void initializeLightSources() {
    }

    public void setLoaded(boolean loaded) {
    }

    public void setFullStatus(Supplier<FullChunkStatus> fullStatus) {
        this.fullStatus = fullStatus;
    }

    public @Nullable FullChunkStatus getFullStatus() {
        return fullStatus == null ? null : fullStatus.get();
    }

    public void runPostLoad() {
    }

    public void replaceWithPacketData(FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
    }

    public void replaceBiomes(FriendlyByteBuf data) {
    }
}
