// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends CommonLevelAccessor {
    default MinecraftServer getServer() {
        return null;
    }

    default LevelData getLevelData() {
        return null;
    }

    default ChunkSource getChunkSource() {
        return null;
    }

    /**
     * Null here; the game always supplies a random source.
     */
    default RandomSource getRandom() {
        return null;
    }

    default LevelTickAccess<Block> getBlockTicks() {
        return null;
    }

    default LevelTickAccess<Fluid> getFluidTicks() {
        return null;
    }

    default long nextSubTickCount() {
        return 0L;
    }

    /**
     * Schedules nothing here, unlike the game.
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    default void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    default void levelEvent(Entity except, int type, BlockPos pos, int data) {
    }

    default void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    default void gameEvent(Entity cause, Holder<GameEvent> event, BlockPos pos) {
    }
}
