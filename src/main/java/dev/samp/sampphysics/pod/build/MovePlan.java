package dev.samp.sampphysics.pod.build;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.PhysicsTags;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.LevelState;
import dev.samp.sampphysics.world.Where;
import dev.samp.sampphysics.zone.Zone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Clearable;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;

/// Moving blocks from one place to another, used by assembly.
///
/// All blocks are first placed at their targets with neighbour notifications suppressed, then settled
/// together, and only then are the old positions cleared, again quietly. Block states are read and
/// written through [FastBlockAccess] directly on the chunks.
public final class MovePlan {

    /// The state left behind at cleared positions.
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /// Level the blocks are moved away from.
    private final ServerLevel from;
    /// Level the blocks are moved into.
    private final ServerLevel into;
    /// Move turning source positions into target positions.
    private final QuarterTurn move;

    /// Direct reader across `from`'s chunks.
    private final FastBlockAccess source;
    /// Direct reader-writer across `into`'s chunks.
    private final FastBlockAccess target;

    /// Positions the blocks are moved away from.
    private final List<BlockPos> origins = new ArrayList<>();
    /// Target position of each entry in [#origins], at the same index.
    private final List<BlockPos> landings = new ArrayList<>();
    /// The state placed at each of [#landings]; `null` where placing failed.
    private final BlockState[] landed;

    /// Smallest chunk X coordinate covered by the targets.
    private int lowX = Integer.MAX_VALUE;
    /// Smallest chunk Z coordinate covered by the targets.
    private int lowZ = Integer.MAX_VALUE;
    /// Largest chunk X coordinate covered by the targets.
    private int highX = Integer.MIN_VALUE;
    /// Largest chunk Z coordinate covered by the targets.
    private int highZ = Integer.MIN_VALUE;

    private MovePlan(final ServerLevel from, final QuarterTurn move, final Iterable<BlockPos> blocks) {
        this.from = from;
        this.move = move;
        this.into = move.level();
        this.source = new FastBlockAccess(from);
        this.target = new FastBlockAccess(into);

        for (final var block : blocks) {
            // `landing` is the target position under `move`.
            final var landing = move.apply(block);
            this.origins.add(block.immutable());
            this.landings.add(landing);

            // The chunk range spans only the targets, so only target chunks are opened.
            final int cx = SectionPos.blockToSectionCoord(landing.getX());
            final int cz = SectionPos.blockToSectionCoord(landing.getZ());
            this.lowX = Math.min(this.lowX, cx);
            this.lowZ = Math.min(this.lowZ, cz);
            this.highX = Math.max(this.highX, cx);
            this.highZ = Math.max(this.highZ, cz);
        }
        // Every slot starts `null` and is filled only when its block is placed.
        this.landed = new BlockState[this.origins.size()];
    }

    /// @see MovePlan
    public static void carry(final ServerLevel from, final QuarterTurn move, final Iterable<BlockPos> blocks) {
        PodExtensions.blocksMoving(from, move, blocks);
        final var job = new MovePlan(from, move, blocks);

        // All the steps below run in order. Placing reads each block and its block entity at the
        // origin, so clearing must come last. Settling after all placing lets neighbour updates
        // see the whole moved group.
        job.openTargetChunks();

        // Quiet placing is on only around placing and clearing; settling runs with it off.
        job.quietly(true);
        job.placeAll();
        job.quietly(false);

        job.settleAll();

        job.quietly(true);
        job.emptyAll();
        job.quietly(false);
        // Clearing writes chunks directly, so clients learn of the emptied origins only here.
        job.showEmptied();

        PodExtensions.blocksMoved(from, move, blocks);
    }

    /// The chunk holding `where`, read through `of`.
    private LevelChunk chunkOf(final FastBlockAccess of, final BlockPos where) {
        return of.getChunk(SectionPos.blockToSectionCoord(where.getX()), SectionPos.blockToSectionCoord(where.getZ()));
    }

    /// Set the old positions to air.
    private void emptyAll() {
        for (final var origin : this.origins) {
            try {
                final var chunk = this.chunkOf(this.source, origin);
                this.from.updatePOIOnBlockStateChange(origin, chunk.getBlockState(origin), AIR);
                // A failure is logged and the loop continues, so one bad position never stops the
                // rest from clearing.
                chunk.setBlockState(origin, AIR);
            } catch (final Exception problem) {
                Engine.LOGGER.error("Could not clear {} after moving it", origin, problem);
            }
        }
    }

    /// If the targets lie in a pod's zone, create the missing chunks covering them.
    private void openTargetChunks() {
        if (this.landings.isEmpty()) {
            return;
        }

        // Only the first target decides which pod's zone gets chunks.
        final Pod pod = Where.pod(this.into, this.landings.getFirst());
        if (pod == null) {
            return;
        }

        final Zone zone = pod.zone();
        for (int cx = this.lowX; cx <= this.highX; cx++) {
            for (int cz = this.lowZ; cz <= this.highZ; cz++) {
                final var place = new ChunkPos(cx, cz);
                if (zone.chunkHolderAt(zone.relativeChunk(place)) == null) {
                    zone.createEmptyChunk(place);
                }
            }
        }
    }

    /// Place one block at its target, copying its block entity data and calling the pod block hooks.
    private void place(final int slot, final BlockState block, final BlockPos origin, final BlockPos landing) {
        BlockState moved = this.move.apply(block);

        // Let blocks that care know about the move before and after it
        final var physics = (block.getBlock() instanceof PodBlock physical) ? physical : null;
        if (physics != null) {
            physics.beforeMove(this.from, this.into, block, origin, landing);
        }

        // Save the block entity's data, pointed at the target position
        final var originEntity = this.from.getBlockEntity(origin);
        CompoundTag data = null;
        if (originEntity != null) {
            // The data is saved before anything is emptied, and its x, y and z are rewritten to
            // the target position.
            data = originEntity.saveWithFullMetadata(this.from.registryAccess());
            data.putInt("x", landing.getX());
            data.putInt("y", landing.getY());
            data.putInt("z", landing.getZ());
        }

        // Empty the original so clearing it later drops nothing; the saved data keeps the contents
        if (block.is(PhysicsTags.QUIET_ASSEMBLY_REMOVAL)) {
            this.from.removeBlockEntity(origin);
        } else {
            if (originEntity instanceof RandomizableContainer container) {
                container.setLootTable(null);
            }
            if (originEntity instanceof Clearable clearable) {
                clearable.clearContent();
            }
        }

        this.chunkOf(this.target, landing).setBlockState(landing, moved);
        // The slot is recorded only after the state is written, so a block that fails earlier is
        // skipped by `settleAll`.
        this.landed[slot] = moved;

        // Load the saved data into the new block entity, if both exist
        final var landedEntity = this.into.getBlockEntity(landing);
        if (landedEntity != null && data != null) {
            landedEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, this.from.registryAccess(), data));
        }

        if (physics != null) {
            physics.afterMove(this.from, this.into, block, origin, landing);
        }
        this.into.updatePOIOnBlockStateChange(landing, AIR, block);
    }

    /// Place every block at its target, without [settling][#settleAll] anything yet.
    private void placeAll() {
        for (int slot = 0; slot < this.landed.length; slot++) {
            final BlockPos origin = this.origins.get(slot);
            final BlockPos landing = this.landings.get(slot);
            // The origin still holds the block here, because clearing happens only after every
            // block is placed.
            final BlockState block = this.source.getBlockState(origin);
            try {
                this.place(slot, block, origin, landing);
            } catch (final Exception problem) {
                Engine.LOGGER.error("Could not move block {} from {} to {}", block, origin, landing, problem);
            }
        }
    }

    /// Turn quiet placing in the target level on or off.
    private void quietly(final boolean on) {
        LevelState.of(this.into).setQuietPlacing(on);
    }

    /// Finish a placed block: mark it dirty, send it to clients and update its neighbours.
    private void settle(final BlockPos landing, final LevelChunk chunk, final BlockState block) {
        final var state = this.into.getBlockState(landing);
        // Block states are shared instances, so an identity check finds any later change.
        if (state != block) {
            // Something else has changed the block since it was placed
            return;
        }

        if (AIR != state) {
            this.into.setBlocksDirty(landing, AIR, state);
        }
        // Clients get the update only once the chunk is at least block ticking; a `null` status
        // skips it.
        if (chunk.getFullStatus() != null && chunk.getFullStatus().isOrAfter(FullChunkStatus.BLOCK_TICKING)) {
            this.into.sendBlockUpdated(landing, AIR, block, Block.UPDATE_ALL);
        }
        this.into.updateNeighborsAt(landing, AIR.getBlock(), null);

        if (block.hasAnalogOutputSignal()) {
            this.into.updateNeighbourForOutputSignal(landing, block.getBlock());
        }

        // Shapes are updated as though air at the target had been replaced by `block`.
        AIR.updateIndirectNeighbourShapes(this.into, landing, Block.UPDATE_CLIENTS, 511);
        block.updateNeighbourShapes(this.into, landing, Block.UPDATE_CLIENTS, 511);
        block.updateIndirectNeighbourShapes(this.into, landing, Block.UPDATE_CLIENTS, 511);

        this.into.updatePOIOnBlockStateChange(landing, AIR, state);
    }

    /// Settles every placed block, once everything has moved.
    private void settleAll() {
        for (int slot = 0; slot < this.landed.length; slot++) {
            final var block = this.landed[slot];
            // This slot failed to place, so there is nothing to settle.
            if (block == null) {
                continue;
            }
            final BlockPos landing = this.landings.get(slot);
            try {
                this.settle(landing, this.chunkOf(this.target, landing), block);
            } catch (final Exception problem) {
                Engine.LOGGER.error("Could not update block {} moved from {}", landing, this.origins.get(slot), problem);
            }
        }
    }

    /// Tells clients that the old positions are now air.
    private void showEmptied() {
        for (final BlockPos origin : this.origins) {
            this.from.sendBlockUpdated(origin, Blocks.STONE.defaultBlockState(), AIR, Block.UPDATE_ALL);
        }
    }

}
