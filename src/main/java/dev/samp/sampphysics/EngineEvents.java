/*
 * Forwards server block changes into the physics. When a change falls in a chunk held by a pod's
 * hidden zone, that zone is updated first, the new block is sent to every player in the level, and
 * the owning pod's split and floating tracking is updated. Only if that pod is not removed does
 * the change then reach the grid's pod physics, given as the section and the block's position
 * inside it. sendSharedData pushes the current physics data to one player.
 */
package dev.samp.sampphysics;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.split.SplitDetector;
import dev.samp.sampphysics.zone.HiddenChunkHolder;
import dev.samp.sampphysics.zone.Zone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Where Minecraft's events reach the physics.
 */
public class EngineEvents {
    public static void onBlockChanged(ServerLevel world, LevelChunk changed,
                                      int x, int y, int z, BlockState before, BlockState after) {
        ChunkPos column = changed.getPos();
        ServerPodGrid grid = PodGrid.forLevel(world);

        // A null holder means the chunk is ordinary world, so the zone step is skipped.
        HiddenChunkHolder where = grid.chunkHolderAt(column);
        if (where != null) {
            // x & 0xF gives the position inside the 16-wide chunk, negatives included: x = -3
            // gives 13.
            if (!updateZone(world, grid, column, where, x, y, z, x & 0xF, z & 0xF, before, after)) {
                // The pod owning this zone is removed, so the physics is not told about the block.
                return;
            }
        }

        // The section is chosen by y, and y & 0xF gives the height inside it: y = -1 gives 15, the
        // top of the section just below 0.
        int sectionIndex = changed.getSectionIndex(y);
        LevelChunkSection chunkSection = changed.getSection(sectionIndex);
        SectionPos sectionPos = SectionPos.of(column, changed.getSectionYFromSectionIndex(sectionIndex));
        grid.podPhysics().onBlockChanged(sectionPos, chunkSection, x & 0xF, y & 0xF, z & 0xF, before, after);
    }


    public static void sendSharedData(ServerPlayer player) {
        Wire.send(player, ToClient.PhysicsData.now());
    }

    /**
     * Updates the floating and split tracking of a pod body after one of its blocks changed.
     */
    private static void trackSplitsAndFloating(LivePod body, BlockPos pos,
                                               BlockState before, BlockState after) {
        SplitDetector depthMap = body.splits();
        // Floating tracking is skipped when the state object is the same one, in which case split
        // tracking sees no air change either.
        if (before != after)
            body.body().floating().blockChanged(pos, before, after);

        boolean wasAir = before.isAir();
        boolean isAir = after.isAir();
        // Only air-to-solid and solid-to-air changes reach the split detector; replacing one solid
        // block with another calls neither method.
        if (wasAir && !isAir)
            depthMap.solidPlaced(pos);
        if (!wasAir && isAir)
            depthMap.solidBroken(pos);

    }

    /**
     * Updates the zone a changed block lies in, and tells players and the owning pod about it.
     *
     * @return <code>false</code> if the owning pod is removed
     */
    private static boolean updateZone(ServerLevel world, ServerPodGrid grid, ChunkPos column,
                                      HiddenChunkHolder where, int x, int y, int z,
                                      int inX, int inZ, BlockState before, BlockState after) {
        Zone zone = grid.homeZone(column);
        BlockPos pos = new BlockPos(x, y, z);
        // The zone is updated, its bounds are refreshed, and it is grown around the block before
        // the owner is looked at.
        zone.blockChanged(where, inX, y, inZ, before, after);
        zone.refreshBounds();
        zone.growAround(pos);

        Pod home = zone.owningPod();

        // The update goes to every player in the level, not only to those near the block.
        if (!home.isRemoved()) {
            ClientboundBlockUpdatePacket update = new ClientboundBlockUpdatePacket(pos, after);
            for (ServerPlayer player : world.players())
                player.connection.send(update);
        }

        // Split and floating tracking runs even for a removed pod; only the return value reflects
        // removal.
        if (home instanceof LivePod body)
            trackSplitsAndFloating(body, pos, before, after);

        // Checked again here, after the tracking step.
        return !home.isRemoved();
    }
}
