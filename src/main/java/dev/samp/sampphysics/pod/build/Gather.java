package dev.samp.sampphysics.pod.build;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.kit.FastBlockAccess;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Flood fill discovery of connected blocks from a seed position, without copying any block data yet.
public final class Gather {

    /// Every offset a spot can link over: the 18 face and edge neighbours (no diagonal of all three axes).
    private static final int[][] STEPS = new int[18][];
    /// The face for a face neighbour, or `null` for an edge neighbour which touches no face.
    private static final Direction[] FACES = new Direction[18];

    static {
        // The loop covers 26 offsets. It skips the centre and the 8 corners, leaving 6 faces and
        // 12 edges, which fills the 18 slots exactly.
        int next = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    final int nonZero = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    // face (1) + edge (2) neighbourhood only
                    if (nonZero == 1 || nonZero == 2) {
                        STEPS[next] = new int[]{dx, dy, dz};
                        // A single non-zero axis maps directly to that face's direction.
                        FACES[next] = nonZero == 1 ? Direction.getNearest(dx, dy, dz, null) : null;
                        next++;
                    }
                }
            }
        }
    }

    private Gather() {
        // Util
    }

    /// Flood fill out from the seed block: claim every non-air neighbour of every found spot that
    /// `joins` accepts (all of them if `joins` is `null`), giving up after `largest` spots.
    public static Found from(final BlockPos seed, final ServerLevel level, final int largest, @Nullable final Joins joins) {
        final FastBlockAccess access = new FastBlockAccess(level);
        final BlockState seedState = access.getBlockState(seed);
        // An air seed yields `NONE` with no blocks, no box and nothing looked at.
        if (seedState.isAir()) {
            return new Found(null, 0, null, Outcome.NONE);
        }

        // `Pair` is immutable, so a pushed (position, state) is never further touched
        final LinkedHashSet<Pair<BlockPos, BlockState>> queue = new LinkedHashSet<>(4096);
        // Spots already taken out of the queue and inspected
        final Set<BlockPos> claimed = new ObjectOpenHashSet<>(1024);

        final BlockBounds area = new BlockBounds(seed, seed);
        final BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();

        queue.add(Pair.of(seed, seedState));

        int searched = 0;
        while (!queue.isEmpty()) {
            final Pair<BlockPos, BlockState> currentPair = queue.removeFirst();
            final BlockPos current = currentPair.key();

            // The count includes the spot just taken out. A `largest` of 0 therefore fails on the
            // seed, and a failure returns no blocks and no box.
            if (++searched > largest) {
                return new Found(null, searched, null, Outcome.TOO_MANY);
            }

            area.include(current.getX(), current.getY(), current.getZ());

            // Spots are claimed only when taken out, so a spot can be queued again from another
            // neighbour until then.
            claimed.add(current);

            for (int dir = 0; dir < STEPS.length; dir++) {
                final int[] step = STEPS[dir];
                // `check` is reused on every step. `contains` compares coordinates, and only an
                // immutable copy is ever queued.
                check.set(current.getX() + step[0], current.getY() + step[1], current.getZ() + step[2]);
                final BlockState state = access.getBlockState(check);

                // Air never joins; `joins` decides for the rest
                final boolean connects = !state.isAir() && (
                    joins == null ||
                    joins.join(current, currentPair.second(), check, state, FACES[dir])
                );

                if (connects && !claimed.contains(check)) {
                    queue.add(Pair.of(check.immutable(), state));
                }
            }
        }

        return new Found(claimed, searched, area, Outcome.FOUND);
    }

    /// Result of a search.
    public record Found(@Nullable Set<BlockPos> blocks, int looked, @Nullable BlockBounds box, Outcome outcome) {
        @Nullable
        public Set<BlockPos> blocks() {
            return this.blocks;
        }

        @Nullable
        public BlockBounds box() {
            return this.box;
        }
    }

    /// Outcome of an attempted [Gather] operation.
    public enum Outcome {

        FOUND("commands.sampphysics.pod.assemble.connected.success"),
        TOO_MANY("commands.sampphysics.pod.assemble.connected.too_many_blocks"),
        NONE("commands.sampphysics.pod.assemble.no_blocks"),
        ;

        /// Key to translate into a message for the user.
        public final String messageKey;

        Outcome(final String messageKey) {
            this.messageKey = messageKey;
        }

    }

    /// Whether `to` joins a flood fill, proposed by its neighbour `from`; `face` is the side they share,
    /// or `null` when they only touch at an edge.
    @FunctionalInterface
    public interface Joins {
        boolean join(BlockPos from, BlockState fromState, BlockPos to, BlockState toState, @Nullable Direction face);
    }

}
