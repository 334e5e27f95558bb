/*
 * Static block-change hooks. afterSet finds the pod owning a changed position, refreshes its
 * zone's map of acting block entities, and on the client plays a break effect at the block's world
 * position when a solid block becomes air. sectionChanged passes real changes in server levels on
 * to EngineEvents.onBlockChanged.
 */
package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.EngineEvents;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ZoneBlockChanges {
    private ZoneBlockChanges() {
    }

    public static void afterSet(Level level, BlockPos pos, BlockState placed, @Nullable BlockState replaced) {
        Pod owner = Where.pod(level, pos);
        // Positions outside any pod are ignored.
        if (owner == null) {
            return;
        }
        owner.zone().noteBlockChange(pos, placed);
        if (level.isClientSide() && placed.isAir()
                && replaced != null && !replaced.isAir()) {
            try {
                EngineHooks.breakEffect.accept(level, replaced,
                        owner.pose().toWorld(Vec3.atCenterOf(pos)));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void sectionChanged(Level level, LevelChunk chunk, BlockPos pos,
                                      BlockState replaced, BlockState placed) {
        // Block states are shared instances, so reference equality detects a no-op change.
        if (replaced == placed) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            EngineEvents.onBlockChanged(
                    serverLevel, chunk, pos.getX(), pos.getY(), pos.getZ(), replaced, placed);
        }
    }
}
